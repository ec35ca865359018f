/*
 * Connects a DataLoader to a grid RecyclerView and keeps the grid's layout, spacing and adapter in
 * step with the loaded items. Call attach first: it stores the progress bar, list view and layout
 * manager, adds a spacing decoration and can pad the sides. Then call initialize: it creates the
 * adapter once, hides the progress bar, passes the loader's items to the subclass's bindItems and
 * installs a span lookup so headers and the loading row fill a whole row. applyFilters starts a
 * load with the progress bar shown, and clear drops the cache and adapter so the next initialize
 * starts afresh.
 */
package app.grid

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.HttpRequest
import app.ui3.PageLoader
import app.ui3.TaskQueue
import com.belvodex.kktv.R
import loader.DataLoader

/**
 * T is the item type, S the request type the loader uses, and G the adapter that subclasses build
 * in createAdapter and fill in bindItems.
 */
abstract class GridPageController<T, S : HttpRequest, G : TitleListAdapter<T>>(
    private val dataHelper: DataLoader<T, S>
) {
    private var progressBar: ProgressBar? = null
    /**
     * Set by attach and read back by restoreLayout, so the same manager can be put back on the
     * view later.
     */
    protected var layoutManager: RecyclerView.LayoutManager? = null
        private set
    private var recyclerView: RecyclerView? = null
    private var itemDecoration: GridSpacingDecoration? = null
    /**
     * Stays null until initialize creates it, and clear sets it back to null.
     */
    var adapter: G? = null
        private set

    /**
     * With a span count of 3, a header or loading row returns 3 and takes the whole row, while a
     * normal item returns 1 and takes a third. It returns 1 while there is no adapter, and it
     * casts layoutManager to GridLayoutManager.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val adapter = adapter ?: return 1
            val type = adapter.getItemViewType(position)
            val spanCount = (layoutManager as GridLayoutManager).spanCount
            return if (adapter.hasHeaderOfType(type) || type == TitleListAdapter.ItemType.LOADING.hashCode()) {
                spanCount
            } else 1
        }
    }

    /**
     * Called at the end of initialize with the loader's current items, whether or not the adapter
     * was just created.
     */
    protected abstract fun bindItems(list: ArrayList<T>)

    protected abstract fun createAdapter(list: ArrayList<T>): G

    /**
     * True both when the loader has no list and when its list is empty.
     */
    fun isDataEmpty(): Boolean {
        val items = dataHelper.items
        return items == null || items.isEmpty()
    }

    fun setCachedItems(list: ArrayList<T>, nextPage: Int) {
        dataHelper.setCachedItems(list, nextPage)
    }

    /**
     * Returns the loader's isFromCache flag as is.
     */
    fun hasMoreData(): Boolean {
        return dataHelper.isFromCache
    }

    /**
     * Reads the span count again from resources and redraws every item so the span lookup runs on
     * the new count. It does nothing before attach or initialize, or when the view's manager is
     * not a grid.
     */
    fun updateSpanCount() {
        val recyclerView = recyclerView ?: return
        adapter ?: return
        if (recyclerView.layoutManager is GridLayoutManager) {
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            layoutManager.spanCount = recyclerView.context.resources.getInteger(R.dimen.count_collection)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Must run before initialize, restoreLayout and clear, which use recyclerView with !!. Each
     * call builds a new decoration from the three spacing sizes.
     */
    fun attach(progressBar: ProgressBar?, recyclerItem: RecyclerView, layoutManager: RecyclerView.LayoutManager?, withPadding: Boolean) {
        this.progressBar = progressBar
        recyclerView = recyclerItem
        this.layoutManager = layoutManager
        recyclerItem.layoutManager = layoutManager
        val groupSpacing = recyclerItem.context.resources.getDimensionPixelSize(R.dimen.grid_list_split_size)
        val rowSpacing = recyclerItem.context.resources.getDimensionPixelSize(R.dimen.space_item_group_row)
        val headerSpacing = recyclerItem.context.resources.getDimensionPixelSize(R.dimen.space_collection_header)
        if (withPadding) {
            // applyPadding reads recyclerView, so it must come after the assignment above.
            applyPadding()
        }
        itemDecoration = GridSpacingDecoration(groupSpacing, rowSpacing, headerSpacing)
        addDecorationIfMissing()
    }

    /**
     * Throws if attach has not run, or if the layout manager is not a GridLayoutManager.
     */
    open fun initialize() {
        if (adapter == null) {
            adapter = createAdapter(ArrayList())
            recyclerView!!.adapter = adapter
        }
        setProgressVisibility(View.GONE)
        bindItems(dataHelper.items)
        (layoutManager as GridLayoutManager).setSpanSizeLookup(spanSizeLookup)
    }

    /**
     * Compares each attached decoration with == so that repeated attach or restoreLayout calls do
     * not stack spacing twice.
     */
    private fun addDecorationIfMissing() {
        val recyclerView = recyclerView!!
        var decorationMissing = true
        for (i in 0 until recyclerView.itemDecorationCount) {
            if (recyclerView.getItemDecorationAt(i) == itemDecoration) {
                decorationMissing = false
            }
        }
        if (decorationMissing) {
            recyclerView.addItemDecoration(itemDecoration!!)
        }
    }

    private fun applyPadding() {
        val view = recyclerView!!
        val margin = view.context.resources.getDimensionPixelSize(R.dimen.grid_list_split_size)
        val overallPadding = view.context.resources.getDimensionPixelSize(R.dimen.overall_padding_horizontal)
        // Half of one grid gap is taken from each side's padding: with 16px overall padding and an
        // 8px gap, left and right each get 12px. Top and bottom keep their current values.
        view.setPadding(overallPadding - margin / 2, view.paddingTop, overallPadding - margin / 2, view.paddingBottom)
    }

    /**
     * The progress bar stays visible until initialize or setProgressVisibility hides it.
     */
    fun applyFilters(cancelListener: TaskQueue.CancelListener?, listener: PageLoader.Listener?) {
        setProgressVisibility(View.VISIBLE)
        dataHelper.load(cancelListener, listener)
    }

    /**
     * Unlike attach, this always pads the sides.
     */
    fun restoreLayout() {
        val view = recyclerView!!
        view.layoutManager = layoutManager
        addDecorationIfMissing()
        applyPadding()
    }

    /**
     * The adapter is cleared both here and on the view, so the next initialize builds a new one.
     */
    fun clear() {
        dataHelper.clearCache()
        adapter = null
        recyclerView!!.adapter = null
    }

    fun setProgressVisibility(visibility: Int) {
        progressBar?.visibility = visibility
    }
}
