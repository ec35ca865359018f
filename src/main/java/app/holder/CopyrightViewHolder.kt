package app.holder

import android.view.View
import android.widget.TextView
import app.ui.BaseViewHolder
import com.belvodex.kktv.R

class CopyrightViewHolder(itemView: View) :
  BaseViewHolder(itemView) {
  private val copyrightText: TextView

  init {
    copyrightText = itemView.findViewById(R.id.text_copyright)
  }

  /**
   * Nothing to bind here, because the text is set only through setCopyright.
   */
  override fun bind() {}

  fun setCopyright(copyRight: String) {
    copyrightText.text = copyRight
  }
}
