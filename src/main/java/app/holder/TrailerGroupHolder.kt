/*
 * Holds a horizontal list of a title's trailers and keeps its scroll position across rebinding.
 * bind() snapshots the layout manager's state. bindTrailers then sets a fresh ExtraEpisodesAdapter
 * and restores that snapshot, so bind() must run first for the position to carry over.
 */
package app.holder

import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseViewHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import ui.decor.SpacingItemDecoration

class TrailerGroupHolder(itemView: View) : BaseViewHolder(itemView) {

    private val recycler = itemView.findViewById<RecyclerView>(R.id.recycler_trailer_group)
    private val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    private val decoration =
        SpacingItemDecoration(itemView.context.resources.getDimensionPixelSize(R.dimen.overall_padding_horizontal), itemView.context.resources.getDimensionPixelOffset(R.dimen.size_horizontal_divider))

    /**
     * Null until the first bind(), in which case bindTrailers restores nothing.
     */
    private var savedLayoutState: Parcelable? = null

    init {
        recycler.addItemDecoration(decoration)
        recycler.layoutManager = layoutManager
    }

    override fun bind() {
        savedLayoutState = layoutManager.onSaveInstanceState()
    }

    fun bindTrailers(title: Title) {
        recycler.adapter = ExtraEpisodesAdapter(title)
        savedLayoutState?.let {
            layoutManager.onRestoreInstanceState(it)
        }
    }
}
