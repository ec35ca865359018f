/*
 * Tells the shared title grid to report detail-page views with source page COLLECTION and a custom
 * list name set to the collection's title. It defines no header rows.
 */
package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.grid.TitleListAdapter
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The collection grid.
 */
class CollectionAdapter(
    recyclerView: RecyclerView,
    private val title: String,
    referrer: String
) : TitleListAdapter<Title>(recyclerView) {

    /**
     * apply calls setValue on the CUSTOM enum constant itself, which is one shared object, so it
     * holds the title from the most recent call.
     */
    override fun sourceListName(): TitleDetailPageViewedEvent.SourceListName =
        TitleDetailPageViewedEvent.SourceListName.CUSTOM.apply { setValue(title) }

    override fun sourcePage(): TitleDetailPageViewedEvent.SourcePage =
        TitleDetailPageViewedEvent.SourcePage.COLLECTION

    /**
     * Any request for a header view holder throws, so this grid must never produce a header view
     * type.
     */
    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        throw IllegalStateException("The collection grid has no headers")
}
