/*
 * Adapts a list of saved titles to the shared title grid and gives MY_VIDEO and MY_PAGE as the
 * source list and page of the title-detail-viewed event. It has no header views.
 */
package com.belvodex.kktv.view.recycler.title

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.grid.TitleListAdapter
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The saved-titles grid.
 */
class TitleAdapter(recyclerView: RecyclerView) : TitleListAdapter<Title>(recyclerView) {

    var titles = ArrayList<Title>()
        set(value) {
            field = value
            // Only assigning a new list passes it to the base adapter through setItems; changing
            // the current list in place does not.
            setItems(value)
        }

    override fun sourceListName(): TitleDetailPageViewedEvent.SourceListName =
        TitleDetailPageViewedEvent.SourceListName.MY_VIDEO

    override fun sourcePage(): TitleDetailPageViewedEvent.SourcePage =
        TitleDetailPageViewedEvent.SourcePage.MY_PAGE

    /**
     * Any request for a header view holder throws IllegalStateException, so nothing may add header
     * rows to this grid.
     */
    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        throw IllegalStateException("The saved-titles grid has no headers")
}
