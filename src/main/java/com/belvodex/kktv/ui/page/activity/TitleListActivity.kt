/*
 * Shows one title list as a paged grid with a header image that scrolls away, a toolbar that fades
 * in, and an empty state that redirects after a countdown. onCreate reads the list id from the
 * intent, sets up the toolbar, and builds a GridPageController whose DataLoader creates a fresh
 * TitleListApi for each load. That titleListApi field is the shared state read by the header, the
 * menu, the share action and the empty state. Load callbacks route into onLoadComplete, which
 * re-initializes the controller, drops the shimmer placeholder, refreshes the menu and checks for
 * emptiness; onDataLoaded fills the header. onNewIntent swaps the id, clears the content and
 * rebuilds the controller.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import api.HttpRequest
import app.action.UrlAction
import app.analytics2.CollectionViewedEvent
import app.analytics2.ShareButtonEvent
import app.grid.GridPageController
import app.ui3.LoadStateMachine.RetryListener
import app.ui3.PageLoader
import app.ui3.TaskQueue
import com.bumptech.glide.Glide
import com.cooltechworks.views.shimmer.ShimmerAdapter
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.belvodex.kktv.R
import com.belvodex.kktv.core.api.remote.service.title.TitleListApi
import loader.DataLoader
import resource.StringProvider
import com.belvodex.kktv.library.helper.title.ShareHelper
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.adapter.TitleListAdapter
import com.belvodex.kktv.ui.helper.statusbar.StatusBarMaskHelper
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 顯示 Title List 列表。
 */
class TitleListActivity : BaseActivity(), TaskQueue.CancelListener, PageLoader.Listener {
    /**
     * These lazy lookups resolve on first use, so none may be touched before setContentView in
     * onCreate.
     */
    private val recyclerView: ShimmerRecyclerView by lazy { findViewById(R.id.recyclerView) }
    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }
    private val textToolbarTitle: TextView by lazy { findViewById(R.id.textToolbarTitle) }
    private val viewStatusBarMask: View by lazy { findViewById(R.id.viewStatusBarMask) }
    private val view_bg_mask: View by lazy { findViewById(R.id.view_bg_mask) }
    private val title_list_image: ImageView by lazy { findViewById(R.id.title_list_image) }
    private val title_list_copyright: TextView by lazy { findViewById(R.id.title_list_copyright) }
    private val text_description: TextView by lazy { findViewById(R.id.text_description) }
    private val layout_empty: View by lazy { findViewById(R.id.layout_empty) }
    private val btn_go_to_recommend: View by lazy { findViewById(R.id.btn_go_to_recommend) }

    /**
     * Control remote data fetching.
     * Feed [titleListApi] into [GridPageController]
     */
    private var listController: GridPageController<Title, TitleListApi, TitleListAdapter>? = null

    /**
     * title list Id.
     * should be read from intent
     */
    private var titleListId: String? = null

    /**
     * handle share action
     */
    private var shareHelper: ShareHelper? = null

    /**
     * handle network data async api service
     */
    private var titleListApi: TitleListApi? = null

    /**
     * Countdown timer to display UI updates when entity expires
     */
    private var expireTimer: CountDownTimer? = null


    /**
     * 列表為空時，自動導頁前倒數的毫秒數。
     */
    private val expireDurationMs = 3000L

    private fun loadTitles() {
        // An empty id stops here, but a null id does not: the controller is still built, and
        // createSource then returns null.
        titleListId?.let {
            if (it.isEmpty()) {
                return
            }
        }

        // setup video list adapter
        listController = object : GridPageController<Title, TitleListApi, TitleListAdapter>(
                DataLoader<Title, TitleListApi>(20, object : DataLoader.DataProvider<Title, TitleListApi> {
                    // Cancels the previous request before replacing the shared field, so a stale
                    // response cannot overwrite titleListApi.
                    override fun createSource(): TitleListApi? {
                        return titleListId?.let {
                            titleListApi?.cancel()
                            titleListApi = TitleListApi(it)
                            titleListApi
                        }
                    }

                    // A response without a titleList yields an empty page instead of failing.
                    override fun loadItems(itemAPI: TitleListApi): ArrayList<Title> {
                        return itemAPI.titleList?.items ?: ArrayList()
                    }
                })) {
            override fun bindItems(list: ArrayList<Title>) {
                adapter?.setItems(list)
            }

            // After a load, a present titleList hides the retry row; a missing one installs a
            // retry listener that reloads through onLoadData and shows the retry row.
            override fun initialize() {
                super.initialize()
                // 獲取 Title List 成功或是失敗時，需執行流程
                if (titleListApi?.titleList != null) {
                    // The listener is cleared as well as hidden, so a stale retry cannot fire
                    // after a successful load.
                    adapter?.setRetryListener(null)
                    adapter!!.hideRetry()
                } else {
                    // 獲取 Title List 失敗
                    adapter?.setRetryListener(object : RetryListener {
                        override fun onRetry() {
                            onLoadData()
                        }
                    })
                    adapter!!.showRetry()
                }
            }

            // The titleList passed here may still be null if the adapter is created before the
            // first response arrives.
            override fun createAdapter(list: ArrayList<Title>): TitleListAdapter {
                return TitleListAdapter(recyclerView, titleListApi?.titleList).apply {
                    setRetryListener(object : RetryListener {
                        override fun onRetry() {
                            onLoadData()
                        }
                    })
                }
            }
        }
        // The span count comes from an integer resource, and the shimmer placeholder stays up
        // until onLoadComplete removes it.
        listController?.attach(null, recyclerView, GridLayoutManager(this, resources.getInteger(R.dimen.count_collection)), false)
        recyclerView.showShimmerAdapter()
    }

    private fun setupToolbar() {
        toolbar.background?.alpha = 0
        toolbar.navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
        setSupportActionBar(toolbar)
        textToolbarTitle.alpha = 0f
        viewStatusBarMask.background.alpha = 0

        StatusBarMaskHelper(viewStatusBarMask).setup()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val scrollToShowToolbarDp = recyclerView.resources.getDimensionPixelOffset(R.dimen.scroll_to_show_toolbar_dp)
                // The offset is negated and clamped to the image height, so header views stop
                // moving once they are fully off screen. With a 600 px image, an offset of 250
                // gives -250 and an offset of 900 gives -600.
                val scrollY = -min(title_list_image.height.toFloat(), recyclerView.computeVerticalScrollOffset().toFloat())
                title_list_image.translationY = scrollY
                title_list_copyright.translationY = scrollY
                view_bg_mask.translationY = scrollY
                // Fade progress is the scroll offset over the threshold. With a 200 px threshold
                // and an offset of 100, alpha is 0.5 and alphaInt is 128; past 200, alphaInt is
                // capped at 255 while the title alpha keeps growing.
                val alpha = recyclerView.computeVerticalScrollOffset().toFloat() / scrollToShowToolbarDp
                val alphaInt = min(255, (255 * alpha).roundToInt())
                toolbar.background?.alpha = alphaInt
                viewStatusBarMask.background.alpha = alphaInt
                textToolbarTitle.alpha = alpha
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // 處理空狀態的敘述文字
        text_description.text = getString(R.string.title_list_expire_description).format(expireDurationMs / 1000)
    }

    private fun updateEmptyState() {
        // 清單為空時處理空狀態
        layout_empty.visibility = if (titleListApi?.titleList?.items?.isEmpty()
                        ?: true) View.VISIBLE else View.GONE
        if (layout_empty.visibility == View.VISIBLE) {
            title_list_image.visibility = View.GONE
            view_bg_mask.visibility = if (title_list_image.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            title_list_copyright.visibility = if (title_list_image.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            // 倒數結束時自動進行導頁
            expireTimer?.cancel()
            // The prior timer is cancelled first, so repeated load completions keep a single
            // three-second countdown.
            expireTimer = object : CountDownTimer(expireDurationMs, 1000) {
                override fun onFinish() {
                    onExpire()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Adding one rounds the seconds up: a tick with 1999 ms left shows 2.
                    text_description.text = getString(R.string.title_list_expire_description).format(millisUntilFinished / 1000 + 1)
                }
            }.start()
            // The button skips the countdown and passes the timer so onExpire cancels it.
            btn_go_to_recommend.setOnClickListener {
                onExpire(expireTimer)
            }
        }
    }

    /**
     * Refresh the header.
     * Header includes:
     * 1. toolbar image
     * 2. toolbar copy right text
     * 3. toolbar title
     * 4. margin-top of video list
     */
    override fun onDataLoaded() {
        // hasImage needs both at least one item and a non-empty background URL.
        listController?.initialize()
        val backgroundImageUrl = titleListApi?.titleList?.backgroundImageUrl ?: ""
        val hasImage = (titleListApi?.titleList?.items?.isNotEmpty() == true
                && backgroundImageUrl.isNotEmpty())
        title_list_image.visibility = if (hasImage) View.VISIBLE else View.GONE
        view_bg_mask.visibility = if (title_list_image.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        title_list_copyright.visibility = if (title_list_image.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        if (hasImage) {
            // 使用背景圖片時，列表頂端對齊 parent
            val layoutParams = recyclerView.layoutParams as ConstraintLayout.LayoutParams
            // With an image, the list's top is tied to the parent, and the header height set below
            // reserves space for the image.
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            recyclerView.layoutParams = layoutParams

            // setup image url
            Glide.with(title_list_image.context)
                    .load(backgroundImageUrl)
                    .into(title_list_image)

            // setup copyright
            title_list_copyright.text = titleListApi?.titleList?.copyright ?: ""
        }

        // refresh margin-top of list when different type layout.
        (listController?.adapter as TitleListAdapter).setHeaderHeight(if (backgroundImageUrl.isNotEmpty()) {
            // The header spacing depends only on the URL, not on hasImage, and uses the image's
            // current measured height.
            title_list_image.height
        } else {
            0
        })

        // refresh title text
        textToolbarTitle.text = titleListApi?.titleList?.name ?: ""
    }

    // 讀取資料並送出頁面事件
    override fun onLoadData() {
        // The activity serves as both listeners, so cancel, clear and completion all return
        // through the overrides below. On the first load the tracked name is null because no
        // response has arrived yet.
        listController?.applyFilters(this, this)
        CollectionViewedEvent().trackCollectionViewed(CollectionViewedEvent.CollectionType.TITLE_LIST, titleListId, titleListApi?.titleList?.name)
    }

    /**
     * A cancelled task is restarted through startRequest.
     */
    override fun onCancel(task: HttpRequest) = startRequest(task)

    /**
     * onCancelled reports success, while onCleared reports failure.
     */
    override fun onCancelled(task: HttpRequest) = onLoadComplete(true)

    override fun onCleared() = onLoadComplete(false)

    override fun refreshContent() {
        super.refreshContent()
        // The base refresh runs first, then the controller drops its items.
        listController?.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the grid columns after rotation or resize.
        listController?.updateSpanCount()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)
        // The id must be set before loadTitles, which returns early on an empty id and otherwise
        // feeds it to each TitleListApi.
        titleListId = getTitleIdFromIntent(intent)
        shareHelper = ShareHelper(this)
        setupToolbar()
        loadTitles()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_title_list, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops onExpire from launching a screen after this one is destroyed.
        expireTimer?.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The old controller is cleared before loadTitles replaces listController with one for the
        // new id.
        titleListId = getTitleIdFromIntent(intent)
        refreshContent()
        loadTitles()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            // Sharing works only once a titleList has loaded; the event is tracked before the
            // share helper runs.
            R.id.share -> {
                titleListApi?.titleList?.let {
                    ShareButtonEvent().trackShare(ShareButtonEvent.ShareLocation.TITLE_LIST, ShareButtonEvent.ShareTarget.OTHERS)
                    shareHelper?.share(it.shareLink)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.share)?.let {
            // Share appears only when there is a non-empty link. invalidateOptionsMenu in
            // onLoadComplete re-runs this after data loads.
            it.isVisible = titleListApi?.titleList?.shareLink?.let { it.length > 0 } ?: false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * get title list id from intent.
     * The id is the last path segment of the intent's data,
     * otherwise it is read from the intent extra.
     */
    private fun getTitleIdFromIntent(intent: Intent?): String? {
        // A data URI wins over the extra: a path ending in /abc yields "abc". Without a URI or
        // segments, the extra is read, and a null intent yields null.
        intent?.let {
            it.data?.let { uri ->
                uri.pathSegments?.takeIf { it.isNotEmpty() }?.let {
                    return it[it.size - 1]
                }
            }
        }
        // otherwise, just get ID from our app's feature
        intent?.let {
            return it.getStringExtra(KEY_TITLE_LIST_ID)
        }
        return null
    }

    /**
     * 執行當 Title List 逾時進行的重導頁事件。
     *
     */
    private fun onExpire(expireTimer: CountDownTimer? = null) {
        // 重導頁時隱藏 Empty 的訊息
        layout_empty.visibility = View.GONE
        // 重導頁面如果是有設定的
        titleListApi?.titleList?.redirectUrl
                ?.takeIf { it.isNotEmpty() }?.let {
                    // A non-empty redirectUrl is opened through UrlAction; otherwise a new
                    // instance of this activity starts with the id "chart".
                    UrlAction().apply {
                        setUrl(it)
                    }.launch(this@TitleListActivity)
                } ?: run {
            startActivity(Intent(this@TitleListActivity, TitleListActivity::class.java).apply {
                putExtra(KEY_TITLE_LIST_ID, "chart")
            })
        }
        // Only the button path passes a timer, since the timer's own onFinish needs no cancel.
        expireTimer?.cancel()
    }

    override fun onLoadComplete(isSuccess: Boolean) {
        super.onLoadComplete(isSuccess)
        // The controller is initialized before the empty check, so the retry state matches the
        // latest response.
        listController?.initialize()

        // hide the shimmer placeholder adapter
        if (recyclerView?.adapter is ShimmerAdapter) {
            // Only the shimmer placeholder is removed; a real adapter stays in place.
            recyclerView?.hideShimmerAdapter()
        }
        invalidateOptionsMenu()
        // Runs after every completion, including cancels and clears, so an empty or missing list
        // always starts the countdown.
        updateEmptyState()
    }

    companion object {
        /**
         * This same key is read in getTitleIdFromIntent and written by the redirect in onExpire.
         */
        const val KEY_TITLE_LIST_ID = "TITLE_LIST_ID"
    }
}
