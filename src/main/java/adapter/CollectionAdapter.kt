package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.grid.LoadingFooterHolder
import app.grid.TitleListAdapter
import app.ui3.LoadStateMachine
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The collection grid. While the loading footer shows, binding it asks the retry listener for the
 * next page.
 */
class CollectionAdapter(
    recyclerView: RecyclerView,
    private val title: String,
    referrer: String
) : TitleListAdapter<Title>(recyclerView) {
    private var retryListener: LoadStateMachine.RetryListener? = null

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
        TitleDetailPageViewedEvent.SourceListName.CUSTOM.apply { setValue(title) }

    override fun createTitleListener(): TitleDetailPageViewedEvent.SourcePage =
        TitleDetailPageViewedEvent.SourcePage.COLLECTION

    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder =
        throw IllegalStateException("The collection grid has no headers")
}
