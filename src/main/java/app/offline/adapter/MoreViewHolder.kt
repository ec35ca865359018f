package app.offline.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.action.TitleLaunchTarget
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode

/**
 * Closes one group of the offline list: a link to the title page for more of its episodes. Hidden
 * with its group when the group is folded, and in edit mode.
 */
class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val text: TextView = itemView.findViewById(R.id.text_more)

    /**
     * episode: the group's last episode.
     */
    fun bind(expanded: Boolean, collapsed: Boolean, episode: Episode) {
        val title = App.offline.getTitle(episode.id)
        text.text = String.format(itemView.context.getString(R.string.offline_more_episodes), title.name)
        itemView.setOnClickListener { TitleLaunchTarget().setTitle(title).launch(it.context) }
        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        lp.height = if (expanded || collapsed) 0 else RecyclerView.LayoutParams.WRAP_CONTENT
        itemView.layoutParams = lp
    }
}
