package tip

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R

/**
 * A dismissible tip row: a title and a message (either may be empty). Closing it runs onClose
 * (e.g. to stop showing the tip) and then onRemove (to take the row out of the list).
 */
class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val textTitle: TextView = itemView.findViewById(R.id.text_tip_title)
    private val textMessage: TextView = itemView.findViewById(R.id.text_tip_message)
    private val close: View = itemView.findViewById(R.id.image_tip_close)

    fun bind(context: Context, onClose: Runnable, title: String, message: String, linkText: String, link: String, onRemove: () -> Unit) {
        textTitle.text = title
        textTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        textMessage.text = message
        close.setOnClickListener {
            onClose.run()
            onRemove()
        }
    }

    fun recycle() {
        close.setOnClickListener(null)
    }
}
