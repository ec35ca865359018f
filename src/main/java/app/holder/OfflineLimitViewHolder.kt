package app.holder

import android.view.View
import android.widget.TextView
import app.ui.BaseViewHolder
import com.belvodex.kktv.R

class OfflineLimitViewHolder(itemView: View) :
  BaseViewHolder(itemView) {
  private val limitText: TextView = itemView.findViewById(R.id.text_offline_limit)

  override fun bind() {}

  /**
   * The text is fixed at creation, so bind has nothing to update.
   */
  init {
    limitText.setText(itemView.getContext().getString(R.string.offline_copyright_limit))
  }
}
