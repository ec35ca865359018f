/*
 * Backs a RecyclerView of titles with header rows before the data items and an optional loading
 * footer after them. View types are either a header's own type number or an ItemType constant's
 * hash code, which GridSpacingDecoration also reads. Each mutator sends its insert or remove
 * notification at positions derived from the header count. Binding the footer calls the retry
 * listener, so reaching the end asks for the next page.
 */
package app.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.ui3.LoadStateMachine
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * Positions run as headers first, then items, then an optional loading footer at the end. Binding
 * the footer asks the retry listener for the next page.
 */
abstract class TitleListAdapter<T>(private val recyclerView: RecyclerView) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class ItemType {
        CONTENT,
        LOADING
    }

    private val items = ArrayList<T>()
    private val headers = ArrayList<HeaderItem>()
    private var loadingShown = false
    private var retryListener: LoadStateMachine.RetryListener? = null

    private var compact = false

    abstract class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: HeaderItem)
        abstract fun unbind()
    }

    /**
     * Maps an adapter position to an index in items: with 2 headers, position 5 reads items[3].
     */
    private fun toDataIndex(position: Int): Int {
        // 扣掉 header 的數量
        return position - headers.size
    }

    fun addHeader(headerWrapper: HeaderItem) {
        headers.add(headerWrapper)
        // The new header lands last among the headers, which shifts every item and the footer down
        // by one.
        notifyItemInserted(headers.size - 1)
    }

    fun hasHeaderOfType(position: Int): Boolean {
        return headers.any {
            it.getType() == position
        }
    }

    protected abstract fun sourceListName(): TitleDetailPageViewedEvent.SourceListName
    protected abstract fun sourcePage(): TitleDetailPageViewedEvent.SourcePage
    protected abstract fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder

    class HeaderItem constructor(
        private val data: Any,
        private val type: Int = 0
    ) {
        fun getData(): Any {
            return data
        }

        fun getType(): Int {
            return type
        }
    }

    override fun getItemCount(): Int {
        // The footer is counted only while loading is shown and items exist, for example 1 header
        // + 4 items + footer = 6.
        return headers.size + items.size + if (loadingShown && items.isNotEmpty()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < headers.size) {
            return headers[position].getType()
        } else {
            // Header positions are checked first, so with no items the last header is never taken
            // for the footer.
            if (loadingShown && position == itemCount - 1) {
                // 最後一個位置用來放 loading view
                ItemType.LOADING.hashCode()
            } else {
                ItemType.CONTENT.hashCode()
            }
        }
    }

    fun setRetryListener(listener: LoadStateMachine.RetryListener?) {
        retryListener = listener
    }

    fun showLoading() {
        if (!loadingShown) {
            loadingShown = true
            // Without items the footer is not counted, so there is no row to announce.
            if (items.isNotEmpty()) notifyItemInserted(itemCount - 1)
        }
    }

    fun hideLoading() {
        if (loadingShown) {
            loadingShown = false
            // loadingShown is already false here, so itemCount now equals the old footer index:
            // with 1 header and 4 items the footer was at 5, and the count drops to 5.
            if (items.isNotEmpty()) notifyItemRemoved(itemCount)
        }
    }

    open fun setItems(items: ArrayList<T>) {
        val offset = this.items.size + headers.size
        this.items.clear()
        this.items.addAll(items)
        // Only the growth is announced, starting at the old end: 2 headers and 10 old items give
        // offset 12, so 15 new items insert 5 rows at 12.
        notifyItemRangeInserted(offset, this.items.size + headers.size - offset)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleItemHolder) {
            holder.bind(items[toDataIndex(position)] as Title)
        } else if (holder is HeaderViewHolder) {
            holder.bind(headers[position])
        } else if (holder is LoadingFooterHolder) {
            // Binding the footer is what requests more data, and this happens again every time the
            // footer is bound.
            retryListener?.onRetry()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == ItemType.CONTENT.hashCode() -> {
                TitleItemHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_title_preview,
                        parent,
                        false
                    ),
                    sourcePage(),
                    sourceListName(),
                    compact
                )
            }
            viewType == ItemType.LOADING.hashCode() -> LoadingFooterHolder(parent)
            // Content and loading are matched before headers, so a header type equal to either
            // hash code gets a content or footer holder; unknown types get a blank view.
            hasHeaderOfType(viewType) -> createHeaderViewHolder(parent, viewType)
            else -> EmptyViewHolder(View(parent.context))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is TitleItemHolder) {
            holder.cancelImage()
        } else if (holder is HeaderViewHolder) {
            holder.unbind()
        }
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
