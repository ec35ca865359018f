package base

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * An adapter over the episodes of one serial (season) of a title; the season can be switched and
 * the title rebound.
 */
abstract class TitleBinder<VH : RecyclerView.ViewHolder>(
    val activity: Activity?,
    title: Title?,
    serialIndex: Int
) : RecyclerView.Adapter<VH>() {

    var title: Title = title ?: Title()
        private set

    var serialIndex: Int = serialIndex
        private set

    /** The episodes of the chosen serial; none when the index is outside the title's serials. */
    val items: ArrayList<Episode>
        get() = title.serials.getOrNull(serialIndex)?.episodes ?: ArrayList()

    fun getItem(position: Int): Episode = items[position]

    override fun getItemCount(): Int = items.size

    fun bindTitle(title: Title) {
        this.title = title
        notifyDataSetChanged()
    }

    fun selectSerial(serialIndex: Int) {
        this.serialIndex = serialIndex
        notifyDataSetChanged()
    }
}
