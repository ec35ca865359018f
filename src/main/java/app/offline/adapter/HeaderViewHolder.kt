package app.offline.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.EpisodeLocator
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode

/**
 * Heads one group of the offline list: the title and serial of its episodes; a tap folds or unfolds
 * the group.
 */
class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val name: TextView = itemView.findViewById(R.id.text_title_name)
    private val serialName: TextView = itemView.findViewById(R.id.text_serial_name)
    private val imageCollapse: ImageView = itemView.findViewById(R.id.image_collapse)

    /**
     * episode: the group's first episode.
     */
    fun bind(expanded: Boolean, collapsed: Boolean, episode: Episode, onToggle: () -> Unit) {
        val title = App.offline.getTitle(episode.id)
        val locator = EpisodeLocator(title, episode)
        name.text = title.name
        serialName.text = if (locator.serialIndex >= 0) title.serials[locator.serialIndex].name else ""
        // In edit mode every row shows, so there is nothing to fold.
        imageCollapse.visibility = if (expanded) View.GONE else View.VISIBLE
        updateCollapsed(collapsed)
        itemView.setOnClickListener { onToggle() }
    }

    fun updateCollapsed(collapsed: Boolean) {
        imageCollapse.setImageResource(if (collapsed) R.drawable.ico_arrow_down else R.drawable.ico_arrow_up)
    }
}
