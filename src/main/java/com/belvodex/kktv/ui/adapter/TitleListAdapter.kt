/*
 * Grid adapter for one curated title list, built on the shared title grid. It can place a blank
 * spacer header at the top whose height follows setHeaderHeight. The list's name is attached to
 * detail-page analytics. The retry calls reuse the base loading indicator.
 */
package com.belvodex.kktv.ui.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleList

/**
 * The curated title list grid. A blank header of the given height keeps the first row below the
 * list's background image.
 */
class TitleListAdapter(recyclerView: RecyclerView, private val titleList: TitleList?) :
    app.grid.TitleListAdapter<Title>(recyclerView) {
    private var headerHeight = 0

    /**
     * Retry has no view of its own; it is shown as the loading row.
     */
    fun showRetry() = showLoading()

    fun hideRetry() = hideLoading()

    fun setHeaderHeight(height: Int) {
        headerHeight = height
        // Only one spacer header is added. A later height change re-binds position 0, which
        // assumes the spacer is the first item.
        if (hasHeaderOfType(HEADER_TYPE)) notifyItemChanged(0) else addHeader(HeaderItem(height, HEADER_TYPE))
    }

    override fun sourceListName(): TitleDetailPageViewedEvent.SourceListName =
        TitleDetailPageViewedEvent.SourceListName.CUSTOM.apply { setValue(titleList?.name ?: "") }

    override fun sourcePage(): TitleDetailPageViewedEvent.SourcePage =
        TitleDetailPageViewedEvent.SourcePage.TITLE_LIST

    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        object : HeaderViewHolder(View(parent.context)) {
            override fun bind(item: HeaderItem) {
                // The height is read from the field at bind time, not from the HeaderItem, so
                // re-binding picks up the newest value.
                itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
            }

            override fun unbind() {}
        }

    companion object {
        private const val HEADER_TYPE = 1
    }
}
