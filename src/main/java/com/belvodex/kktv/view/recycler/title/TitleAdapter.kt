package com.belvodex.kktv.view.recycler.title

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.grid.LoadingFooterHolder
import app.grid.TitleListAdapter
import app.ui3.LoadStateMachine
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The saved-titles grid. While the loading footer shows, binding it asks the retry listener for
 * the next page.
 */
class TitleAdapter(recyclerView: RecyclerView) : TitleListAdapter<Title>(recyclerView) {
    private var retryListener: LoadStateMachine.RetryListener? = null

    var titles = ArrayList<Title>()
        set(value) {
            field = value
            setItems(value)
        }

    fun setRetryListener(listener: LoadStateMachine.RetryListener?) {
        retryListener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is LoadingFooterHolder) {
            retryListener?.onRetry()
        }
    }

    override fun createListener(): TitleDetailPageViewedEvent.SourceListName =
        TitleDetailPageViewedEvent.SourceListName.MY_VIDEO

    override fun createTitleListener(): TitleDetailPageViewedEvent.SourcePage =
        TitleDetailPageViewedEvent.SourcePage.MY_PAGE

    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        throw IllegalStateException("The saved-titles grid has no headers")
}
