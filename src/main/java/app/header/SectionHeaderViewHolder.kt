package app.header

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R

/**
 * A section's title row; a click listener, when given, makes the row clickable.
 */
class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleText: TextView = itemView.findViewById(R.id.text_section_title)

    fun bind(title: String, clickListener: View.OnClickListener?) {
        titleText.text = title
        itemView.setOnClickListener(clickListener)
        itemView.isClickable = clickListener != null
    }
}
