/*
 * Shows the signed-in user's favorite titles in a paged grid that can be sorted three ways,
 * caching each sort's results in FavoriteSortedTitles. onLoadData either starts a request through
 * titleList or replays the cache for the current sort. The DataLoader provider saves each fetched
 * page back into that cache, and onLoadComplete then hides the shimmer and updates the
 * loading/retry footer. onDataLoaded switches the login, background and sorting views. Guests skip
 * all loading. A FavoritesModifiedEvent, listened for between onCreate and onDestroy, wipes every
 * sort's cache and refreshes the page.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager

import com.cooltechworks.views.shimmer.ShimmerAdapter
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.belvodex.kktv.R
import app.grid.GridPageController
import com.belvodex.kktv.view.recycler.title.TitleAdapter
import account.AccountSession
import api.HttpRequest
import app.ui3.LoadStateMachine
import app.ui3.PageLoader
import app.ui3.TaskQueue
import app.ui3.ViewVisibility
import com.belvodex.kktv.core.base.api.collection.favorite.ItemAPI
import eventbus.EventBus
import events.FavoritesModifiedEvent
import loader.DataLoader
import resource.StringProvider
import com.belvodex.kktv.data.model.FavoriteSortedTitles
import com.belvodex.kktv.databinding.ActivityMyFavoriteBinding
import com.belvodex.kktv.sharelibrary.library.model.Title

class MyFavoriteActivity : BaseActivity(), TaskQueue.CancelListener, PageLoader.Listener {

    companion object

    private lateinit var binding: ActivityMyFavoriteBinding

    /**
     * Stays null until setupToolbarAndTabs wraps the login view, so the calls on it are null-safe.
     */
    private var loginViewHelper: ViewVisibility? = null
    private val buttonLatest: View by lazy { findViewById(R.id.buttonLatest) }
    private val buttonFollowUp: View by lazy { findViewById(R.id.buttonFollowUp) }
    private val buttonExpireSoon: View by lazy { findViewById(R.id.buttonExpireSoon) }
    private val recyclerView: ShimmerRecyclerView? by lazy { findViewById(R.id.recyclerView) }

    // 下次載入時略過快取
    private var pendingRefresh = false
    /**
     * Assigned in setupTitleList; before that, every call on it is a no-op through the safe calls.
     */
    private var titleList: FavoriteTitleLoader? = null

    /**
     * Set in setupToolbarAndTabs, which onCreate runs before setupTitleList, so the loader's
     * callbacks always find it initialised.
     */
    private lateinit var favoriteSortedTitles: FavoriteSortedTitles
    /**
     * Read each time a request source is created and each time results are cached, so it decides
     * both what is fetched and under which key it is saved.
     */
    private var sortType = ItemAPI.SortType.LATEST

    // 收到事件時清除所有排序的快取並重新整理頁面
    private val favoriteEventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is FavoritesModifiedEvent) {
                arrayOf(
                    ItemAPI.SortType.LATEST,
                    ItemAPI.SortType.FOLLOW_UP,
                    ItemAPI.SortType.EXPIRE_SOON
                ).forEach { favoriteSortedTitles.reset(it) }
                refreshContent()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getInstance().register(favoriteEventListener)
        binding = ActivityMyFavoriteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbarAndTabs()
        setupTitleList()
    }

    /**
     * Guests finish at once as a success, with no request. Signed-in users fetch when a refresh is
     * pending or the sort has no cache; otherwise the cached titles and next page are replayed
     * without the network.
     */
    override fun onLoadData() {
        loginViewHelper?.hide()

        if (AccountSession.getInstance().isGuest()) {
            onLoadComplete(true)
            return
        }

        if (pendingRefresh || !favoriteSortedTitles.hasCache(sortType)) {
            titleList?.applyFilters(this, this)
        } else {
            val titles = favoriteSortedTitles.getTitles(sortType)
            val nextPage = favoriteSortedTitles.getNextPage(sortType)
            titleList?.setCachedItems(titles, nextPage)
            onLoadComplete(true)
        }

        // Cleared after every call, so a single retry forces only one load past the cache.
        pendingRefresh = false
    }

    /**
     * A cancel request restarts the same task. A completed cancellation counts as a successful
     * load, while a clear counts as a failed one.
     */
    override fun onCancel(task: HttpRequest) = startRequest(task)

    override fun onCancelled(task: HttpRequest) = onLoadComplete(true)

    override fun onCleared() = onLoadComplete(false)

    override fun onDataLoaded() {
        titleList?.initialize()
        loginViewHelper?.setVisible(titleList?.isDataEmpty() == true)

        // Example: with FOLLOW_UP selected and 0 titles returned, the background stays gone and
        // the sorting bar stays visible, so the user can switch sorts. With LATEST and 0 titles,
        // the background shows and the sorting bar hides.
        binding.background.run {
            visibility = if (AccountSession.getInstance().isGuest()
                || (sortType == ItemAPI.SortType.LATEST
                        && titleList!!.isDataEmpty())
            ) {
                // 尚未登錄
                // or 目前篩選"最近更新" + 依然沒資料（回傳 0 筆）者
                View.VISIBLE
            } else View.GONE
        }

        // The login view simply mirrors the background's visibility, so it appears only in the
        // guest or empty-LATEST case.
        binding.loginView.visibility = if (binding.background.visibility == View.VISIBLE)
            View.VISIBLE else View.GONE

        binding.layoutSorting.visibility = if (sortType != ItemAPI.SortType.LATEST
            || titleList?.isDataEmpty() == false
        ) View.VISIBLE else View.GONE
    }

    override fun refreshContent() {
        super.refreshContent()
        // Guests have no list to clear; the login button still updates for them.
        if (!AccountSession.getInstance().isGuest()) {
            titleList?.clear()
        }
        binding.loginView.updateLoginButtonVisibility()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!AccountSession.getInstance().isGuest()) {
            titleList?.updateSpanCount()
        }
    }

    override fun onLoadComplete(isSuccess: Boolean) {
        super.onLoadComplete(isSuccess)
        // The shimmer is hidden only while its placeholder adapter is still attached, so a real
        // adapter is never swapped out.
        if (recyclerView?.adapter is ShimmerAdapter) {
            recyclerView?.hideShimmerAdapter()
        }
        if (!AccountSession.getInstance().isGuest()) {
            titleList?.onLoadFinished()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getInstance().unregister(favoriteEventListener)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbarAndTabs() {
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.my_collection)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
        setSupportActionBar(findViewById(R.id.toolbar))

        loginViewHelper = ViewVisibility(binding.loginView)

        // Clicking the button that is already selected does nothing. Otherwise selection becomes
        // exclusive to the clicked button, and the sort is reloaded from scratch.
        val onClickListener = View.OnClickListener { view ->
            if (!view.isSelected) {
                arrayOf(
                    buttonLatest,
                    buttonFollowUp,
                    buttonExpireSoon
                ).forEach { it.isSelected = it == view }

                sortType = when (view) {
                    buttonLatest -> ItemAPI.SortType.LATEST
                    buttonFollowUp -> ItemAPI.SortType.FOLLOW_UP
                    buttonExpireSoon -> ItemAPI.SortType.EXPIRE_SOON
                    else -> ItemAPI.SortType.LATEST
                }

                // refreshContent resets the list before loadData runs for the new sort.
                recyclerView?.showShimmerAdapter()
                refreshContent()
                loadData()
            }
        }

        buttonLatest.setOnClickListener(onClickListener)
        buttonFollowUp.setOnClickListener(onClickListener)
        buttonExpireSoon.setOnClickListener(onClickListener)

        favoriteSortedTitles = FavoriteSortedTitles()

        // The page always starts on LATEST, with its button shown as selected and the shimmer
        // placeholder visible until the first load completes.
        sortType = ItemAPI.SortType.LATEST
        buttonLatest.isSelected = true
        recyclerView?.showShimmerAdapter()
    }

    private fun setupTitleList() {
        val paging = DataLoader(20, object : DataLoader.DataProvider<Title, ItemAPI> {
            // A new ItemAPI is created per request with the sort current at that moment, so a sort
            // change applies to the next request.
            override fun createSource(): ItemAPI {
                return ItemAPI().also {
                    it.setSortType(sortType)
                }
            }

            override fun loadItems(api: ItemAPI): ArrayList<Title> {
                // Each response is cached under the current sort, with its next page and whether
                // more pages exist, so returning to that sort can be served by onLoadData without
                // a fetch. The summary is stored once, whatever the sort.
                favoriteSortedTitles.setSummary(api.getSummary())
                favoriteSortedTitles.save(
                    sortType,
                    api.getTitles() as ArrayList<Any>,
                    api.getNextPage(),
                    api.hasNext()
                )

                return api.getTitles()
            }
        })
        titleList = FavoriteTitleLoader(paging)
        // The grid's column count comes from a resource, and updateSpanCount recomputes it on
        // configuration changes; a missing recyclerView throws here.
        titleList?.attach(
            null,
            recyclerView!!,
            GridLayoutManager(this, resources.getInteger(R.dimen.count_collection)),
            true
        )
    }

    inner class FavoriteTitleLoader(paging: DataLoader<Title, ItemAPI>) : GridPageController<Title, ItemAPI, TitleAdapter>(paging) {
        override fun bindItems(list: ArrayList<Title>) {
            adapter?.setItems(list)
        }

        fun onLoadFinished() {
            // When the cache says this sort is fully loaded, the footer and retry are removed.
            // Otherwise the loading footer stays and a retry reloads.
            if (favoriteSortedTitles.isAllLoaded(sortType)) {
                adapter?.setRetryListener(null)
                adapter?.hideLoading()
            } else {
                adapter?.showLoading()
                adapter?.setRetryListener(object : LoadStateMachine.RetryListener {
                    override fun onRetry() {
                        // Posted, so the load runs after the adapter's callback returns rather
                        // than inside it.
                        recyclerView?.post {
                            // Setting the flag makes onLoadData fetch again instead of replaying
                            // the cache that holds the incomplete result.
                            this@MyFavoriteActivity.pendingRefresh = true
                            onLoadData()
                        }
                    }
                })
            }
        }

        override fun createAdapter(list: ArrayList<Title>): TitleAdapter {
            val titleAdapter = TitleAdapter(recyclerView!!)
            // The first retry listener calls onLoadData directly rather than posting it.
            // onLoadFinished later replaces it with the posted version.
            titleAdapter.setRetryListener(object : LoadStateMachine.RetryListener {
                override fun onRetry() {
                    this@MyFavoriteActivity.pendingRefresh = true
                    onLoadData()
                }
            })
            return titleAdapter
        }

    }
}
