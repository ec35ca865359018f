/*
 * Shows a paged grid of titles for the CollectionTarget passed in the arguments, with a filter
 * panel that slides down from above the list. onCreate reads the target and copies its filter
 * items into filterItems. onCreateView builds the paging controller, whose data provider turns
 * filterItems into a fresh ThemeCollectionRequest, and attaches it to the shimmer recycler.
 * onRefreshing swaps the shimmer for the real adapter and builds the FilterView once; its
 * callbacks rewrite filterItems and call reload. The api, filterItems and collapsed fields are
 * shared by the provider, the filter callbacks and the collapse animation.
 */
package com.belvodex.kktv.ui.page.collection

import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.CollectionTarget
import app.analytics2.CollectionViewedEvent
import app.api2.ThemeCollectionRequest
import app.api2.ThemeCollectionRequest.SortOrder
import app.dialog.BaseNetworkFragment
import app.grid.GridPageController
import com.cooltechworks.views.shimmer.ShimmerAdapter
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Filter
import com.belvodex.kktv.sharelibrary.library.model.Title
import widget.FilterView
import loader.DataLoader
import adapter.CollectionAdapter

class CollectionFragment : BaseNetworkFragment() {

    companion object {
        /**
         * The target is stored under the class name, which is the same key onCreate reads it back
         * with.
         */
        fun newInstance(transition: CollectionTarget): CollectionFragment {
            val fragment = CollectionFragment()
            val args = Bundle()
            args.putParcelable(CollectionFragment::class.java.name, transition)
            fragment.arguments = args
            return fragment
        }
    }

    // View
    private var recyclerView: ShimmerRecyclerView? = null
    /**
     * Shown by onLoaded only when the pager reports no data.
     */
    private var noSearchResultView: View? = null

    // Data
    private var pager: GridPageController<Title, ThemeCollectionRequest, CollectionAdapter>? = null

    // Logic
    private var transition: CollectionTarget? = null
    /**
     * Holds the latest request built by createSource. It is cancelled before a replacement is
     * made, and its title and filters feed the adapter and the filter view.
     */
    private var api: ThemeCollectionRequest? = null

    /**
     * A null target counts as unrestricted.
     */
    private fun isRestricted() = transition?.isRestricted == true

    // Filters
    private var filterView: FilterView? = null
    private lateinit var rootView: ConstraintLayout
    private lateinit var collectionFilterArrow: AppCompatImageView
    private lateinit var collectionFilterSplit: View
    private lateinit var collectionFilterFoldView: ConstraintLayout
    private var filterFoldTitle: TextView? = null
    /**
     * Makes sure the first expand of the filter panel runs only once, even though onRefreshing can
     * run many times.
     */
    private var firstLayout = true
    /**
     * Starts true because the filter view is placed above the parent's top edge and so starts out
     * of sight.
     */
    private var collapsed = true

    // Filter Data
    private var filterItems = ArrayList<Filter.Item>()

    /**
     * Cancels any in-flight request, empties the pager and shows the shimmer again. onLoading then
     * starts a new load that uses the current filterItems.
     */
    private fun reload() {
        api?.cancel()
        recyclerView?.visibility = View.GONE
        pager?.clear()
        recyclerView?.showShimmerAdapter()
        onLoading()
    }

    /**
     * Does nothing if the panel is already in the requested state. Otherwise it rotates the arrow
     * (0 for collapsed, 180 for expanded) and moves the panel by its own height. For example, with
     * a height of 120 the translation is -120 when collapsed and 120 when expanded. With animate
     * false the translation is set at once.
     */
    private fun animateCollapse(collapsed: Boolean, animate: Boolean = true) {
        if (this.collapsed == collapsed) {
            return
        }

        this.collapsed = collapsed
        collectionFilterArrow.animate()
                .rotation(if (this.collapsed) 0f else 180f)
                .start()

        // Falls back to 0 when there is no filter view, so no movement happens.
        val translationY = filterView?.height?.toFloat() ?: 0f
        if (animate) {
            ObjectAnimator
                    .ofFloat(filterView, View.TRANSLATION_Y, if (collapsed) -translationY else translationY)
                    .start()
        } else {
            filterView?.translationY = if (collapsed) -translationY else translationY
        }
        if (filterView?.visibility == View.VISIBLE) {
            filterFoldTitle?.text = filterView?.selectedFilterTitle
        }
    }

    override fun onLoading() {
        // Kotlin's && binds tighter than ||. Loading and the viewed event happen when the target
        // has a non-empty collection id or is restricted.
        if (transition != null && transition!!.collectionId.isNotEmpty() || transition!!.isRestricted) {
            pager?.applyFilters(this, this)
            CollectionViewedEvent().trackCollectionViewed(
                    transition!!.sortType,
                    transition!!.collectionId,
                    transition!!.keyword)
        }
    }

    /**
     * Shows the list, toggles the empty-result view, syncs the folded title with the current
     * selection and restores the saved layout.
     */
    override fun onLoaded() {
        recyclerView?.visibility = View.VISIBLE
        noSearchResultView?.visibility = if (pager?.isDataEmpty() == true) View.VISIBLE else View.GONE
        filterFoldTitle?.text = filterView?.selectedFilterTitle
        pager?.restoreLayout()
    }

    override fun onRetry() {
        super.onRetry()
        pager?.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the grid columns for the new configuration.
        pager?.updateSpanCount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            transition = arguments?.getParcelable(CollectionFragment::class.java.name)
        }
        // The items are copied into this fragment's own list, so later changes to the filter never
        // replace the target's list.
        transition?.filter?.items?.also { filterItems.addAll(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_collection, container, false)
        rootView = view as ConstraintLayout
        noSearchResultView = view.findViewById(R.id.layout_no_search_result)
        pager = object : GridPageController<Title, ThemeCollectionRequest, CollectionAdapter>(DataLoader(20, object : DataLoader.DataProvider<Title, ThemeCollectionRequest> {
            override fun loadItems(itemAPI: ThemeCollectionRequest): java.util.ArrayList<Title> {
                // The action bar title follows the request title only when the target is enabled
                // and the fragment is attached.
                if (transition!!.isEnabled && isAdded) {
                    (activity as AppCompatActivity).supportActionBar!!.setTitle(itemAPI.title)
                }
                val ret = ArrayList<Title>()
                for (item in itemAPI.titles) {
                    ret.add(item)
                }
                return ret
            }

            // Cancels the previous request, then builds one for the collection id, or one with no
            // id when the target is restricted. It stores the request in api and then applies
            // filterItems to it.
            override fun createSource(): ThemeCollectionRequest {
                api?.cancel()
                return (if (!isRestricted()) ThemeCollectionRequest(transition?.collectionId
                        ?: "") else ThemeCollectionRequest()).also { api = it }.apply {
                    applyFilters(filterItems)
                }
            }
        })) {
            // Passes the request title and the referrer to the adapter, using empty strings when
            // either is missing.
            override fun createAdapter(list: ArrayList<Title>): CollectionAdapter {
                return CollectionAdapter(recyclerView!!, api?.title
                        ?: "", transition?.referrer ?: "")
            }

            override fun bindItems(items: ArrayList<Title>) {
                adapter?.setItems(items)
            }

            override fun initialize() {
                super.initialize()
                // While more data exists, the loading footer is hidden and retry is disabled.
                // Otherwise the footer shows and retry calls onLoading.
                if (hasMoreData()) {
                    adapter?.setRetryListener(null)
                    (adapter as CollectionAdapter).hideLoading()
                } else {
                    adapter?.setRetryListener { onLoading() }
                    (adapter as CollectionAdapter).showLoading()
                }
            }
        }
        recyclerView = view.findViewById(R.id.recycler_collection)
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Dragging the list folds the panel, but only when a filter is selected.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    filterView?.let {
                        if (it.hasSelection()) {
                            animateCollapse(true)
                        }
                    }
                }
            }
        })
        collectionFilterSplit = view.findViewById(R.id.view_split)
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        pager?.attach(null, recyclerView!!,
                GridLayoutManager(activity, activity!!.resources.getInteger(R.dimen.count_collection)), true)
        // The shimmer stays until onRefreshing replaces it with the real adapter.
        recyclerView?.showShimmerAdapter()

        collectionFilterArrow = view.findViewById<AppCompatImageView>(R.id.icon_filter_arrow).apply {
            // The arrow and the fold bar both toggle the panel.
            setOnClickListener { animateCollapse(!collapsed) }
        }
        collectionFilterFoldView = view.findViewById<ConstraintLayout>(R.id.collection_filter_fold).apply {
            setOnClickListener { animateCollapse(!collapsed) }
        }
        filterFoldTitle = view.findViewById(R.id.collection_filter_fold_title)
        return view
    }

    override fun onRefreshing(showRefreshing: Boolean) {
        super.onRefreshing(showRefreshing)
        // The shimmer is hidden only if it is still the adapter, so repeated refreshes skip this
        // step.
        if (recyclerView?.adapter is ShimmerAdapter) {
            recyclerView?.hideShimmerAdapter()
        }
        pager?.initialize()

        if (null == filterView) {
            // The initial sort order is the first "sort" item's name read through
            // SortOrder.fromProperty. It is LATEST when there is no filter or no sort item.
            val currentOrderBy = transition?.filter?.items?.filter { it.type == "sort" }?.let {
                if (it.isEmpty())
                    SortOrder.LATEST
                else
                    SortOrder.fromProperty(it[0].name)
            } ?: SortOrder.LATEST
            // The view is created once and inserted just before the arrow, so the arrow is drawn
            // over it.
            filterView = FilterView(activity!!.applicationContext, orderBy = currentOrderBy).apply {
                layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The bottom is tied to the parent's top, which puts the panel above the
                    // visible area until it is translated down.
                    bottomToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                }
                this@CollectionFragment.rootView.addView(this, this@CollectionFragment.rootView.indexOfChild(collectionFilterArrow))
            }
        }
        // The sort callback drops every existing "sort" item and adds one for the new property.
        // The other callback replaces the whole list with the view's selection. Both then reload.
        filterView?.bind(api?.filters, transition?.filter, {
            filterItems.removeAll(filterItems.filter { item ->
                item.type == "sort"
            })
            filterItems.add(Filter.Item(it.property, "sort", it.property))
            reload()
        }, {
            filterItems = filterView!!.selectedItem
            reload()
        })
        // The arrow, the split line and the fold bar appear only when a filter is selected.
        // INVISIBLE keeps their space in the layout.
        val visible = filterView?.hasSelection() == true
        collectionFilterArrow.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        collectionFilterSplit.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        collectionFilterFoldView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        filterView?.let {
            if (firstLayout) {
                firstLayout = false
                // An unlaid-out view has no height yet, so the expand waits for its first layout.
                // The listener then removes itself so it fires only once.
                if (!ViewCompat.isLaidOut(it) || it.isLayoutRequested) {
                    it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            view.removeOnLayoutChangeListener(this)
                            animateCollapse(false, false)
                        }
                    })
                } else {
                    animateCollapse(false, false)
                }
            }
        }
    }
}
