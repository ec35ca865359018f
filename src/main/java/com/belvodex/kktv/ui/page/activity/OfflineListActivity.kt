/*
 * Shows the list of downloaded episodes, with a storage gauge, an offline status panel and an edit
 * mode for selecting and deleting items. onCreate finds the views and wraps them in helper
 * objects. refreshContent is reached from onPageResumed and from bus events; on its first call it
 * builds the adapter, and on every call it recomputes which of the list, status row and login
 * prompt are visible. Download events arrive through listeners held only between onResume and
 * onPause, while the user listener stays registered from onCreate to onDestroy. The editing flag
 * is read by onPrepareOptionsMenu, so each change to it is followed by invalidateOptionsMenu.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.ButtonClickTracker
import android.os.Parcel
import app.action.LaunchAction
import app.action.EventAction
import app.action.LoginAction
import events.OpenTitleAction
import app.alert.AlertConfig
import app.analytics2.CallToSigningEvent
import app.analytics2.CollectionViewedEvent
import app.dialog.GeneralTipDialog
import app.dialog2.DialogLauncher
import eventbus.EventBus
import app.offline.adapter.OfflineEpisodeAdapter
import app.pip.DpUtils
import app.ui.SelectHelper
import app.ui3.ViewVisibility
import resource.StringProvider
import account.AccountSession
import app.analytics2.AccountEvents
import network.AccountEvents.LoginEvent
import network.NetworkStatusHelper
import com.google.android.material.snackbar.Snackbar
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.ui.adapter.player.NeedLoginView
import offline.ui.DownloadObserverHub
import offline.OfflineDeleter
import offline.ui.OfflineGeneralActionView
import offline.ui.OfflineStatusView
import offline.ui.StorageUsageView

/**
 * 我的下載頁
 */
class OfflineListActivity: PageActivity() {

    /**
     * Container of the offline status row; refreshContent hides it while editing, when nothing is
     * downloaded, or when the list itself is hidden.
     */
    private var offlineStatusView: View? = null
    private var needLoginView: NeedLoginView? = null

    private var capacityView: StorageUsageView? = null
    private var offlineDeleter: OfflineDeleter? = null
    private var adapter: OfflineEpisodeAdapter? = null
    private var offlineStatusPanel: OfflineStatusView? = null
    private var generalActionView: OfflineGeneralActionView? = null
    /**
     * Wraps needLoginView; refreshContent makes it visible whenever there are no downloads or the
     * list is hidden.
     */
    private var stateView: ViewVisibility? = null

    /**
     * True between enterEditMode and exitEditMode; decides which menu items show, whether the
     * adapter is expanded, and whether back leaves edit mode instead of closing the page.
     */
    private var editing = false
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null

    private val pageTracker = ButtonClickTracker(ButtonClickTracker.Page.offline_list)

    /**
     * Registered only between onResume and onPause. Download events are moved onto the UI thread
     * before the page refreshes.
     */
    private val downloadListener = object: EventBus.EventListener {
        override fun onEvent(e: Any) {
            if (e is OfflineManager.DownloadEvent) {
                runOnUiThread { refreshContent() }
            } else if (e is LoginEvent) {
                // A login event while online with an unknown user role redirects to login; the
                // page is refreshed in either case.
                if (NetworkStatusHelper.getInstance().isOnline &&
                        AccountSession.sharedInstance.user?.role == User.Role.UNKNOWN) {
                    redirectToLogin()
                }
                refreshContent()
            } else if (e is OpenTitleAction) {
                // Offers, through a confirmation dialog, to delete just this one episode.
                showDeleteInvalidDialog(e.episodeId)
            }
        }
    }

    /**
     * Unlike downloadListener, this stays registered for the whole activity lifetime, so a user
     * change refreshes the page even while it is paused.
     */
    private val userListener = object: EventBus.EventListener {
        override fun onEvent(e: Any) {
            if (e is User) {
                hideErrorView()
                refreshContent()
            }
        }
    }

    /**
     * Each callback only redraws the row of the given episode on the UI thread; counts and view
     * visibility are left to refreshContent.
     */
    private val downloadObserver = object: DownloadObserverHub.DownloadObserver {
        override fun onDownloadStarted(episodeId: String) {
            runOnUiThread {
                adapter?.notifyEpisodeChanged(episodeId)
            }
        }
        override fun onProgress(episodeId: String, progress: Int) {
            runOnUiThread {
                adapter?.notifyEpisodeChanged(episodeId)
            }
        }
        override fun onDownloadFinished(episodeId: String) {
            runOnUiThread {
                adapter?.notifyEpisodeChanged(episodeId)
            }
        }
        override fun onDownloadFailed(episodeId: String, error: DownloadObserverHub.DownloadError) {
            runOnUiThread {
                adapter?.notifyEpisodeChanged(episodeId)
            }
        }
        override fun onDownloadRemoved(episodeId: String) {
            runOnUiThread {
                adapter?.notifyEpisodeChanged(episodeId)
            }
        }
    }

    /**
     * Only finds views and builds the helper wrappers; the adapter is not created here but on the
     * first call to refreshContent.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_list)
        recyclerView = findViewById<View>(R.id.recycler_offline_item) as RecyclerView
        offlineStatusView = findViewById(R.id.layout_offline_status)

        needLoginView = findViewById(R.id.need_login_view)
        stateView = ViewVisibility(needLoginView)

        toolbar = findViewById<Toolbar>(R.id.tool_bar).apply {
            title = getString(R.string.offline_list_name)
            navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
            // Making this toolbar the action bar routes the options menu and the home button
            // (android.R.id.home) through onCreateOptionsMenu and onOptionsItemSelected.
            setSupportActionBar(this)
        }

        val progress = findViewById<View>(R.id.progress_capacity) as ProgressBar
        val txtUsage = findViewById<View>(R.id.text_offline_usage) as TextView
        val txtAvailable = findViewById<View>(R.id.text_total_available) as TextView
        capacityView = StorageUsageView(progress, txtUsage, txtAvailable)

        offlineDeleter = OfflineDeleter()

        val txtOfflineStatus = findViewById<View>(R.id.text_offline_status) as TextView
        val txtOfflineSubStatus = findViewById<View>(R.id.text_offline_sub_status) as TextView
        val prgOffline = findViewById<View>(R.id.progress_offline) as ProgressBar
        offlineStatusPanel = OfflineStatusView(txtOfflineStatus, txtOfflineSubStatus, prgOffline, null)

        val layoutGeneralAction = findViewById<View>(R.id.layout_offline_general_action)
        val imgSync = findViewById<View>(R.id.image_offline_general_action) as ImageView
        generalActionView = OfflineGeneralActionView(layoutGeneralAction, imgSync)

        // Paired with the unregister in onDestroy.
        EventBus.instance.register(userListener)
    }

    /**
     * Each registration made here has a matching removal in onPause, so bus events and download
     * callbacks reach the page only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        CollectionViewedEvent().trackCollectionViewed(CollectionViewedEvent.CollectionType.DOWNLOAD, "", "")
        EventBus.instance.register(downloadListener)
        DownloadObserverHub.getInstance().addObserver(downloadObserver)
        pageTracker.register()
    }

    override fun onPause() {
        super.onPause()
        DownloadObserverHub.getInstance().removeObserver(downloadObserver)
        EventBus.instance.unregister(downloadListener)
        pageTracker.unregister()
    }

    /**
     * Hides the state view first; refreshContent then decides again whether it should be shown.
     */
    override fun onPageResumed() {
        stateView?.hide()
        refreshContent()
    }

    /**
     * Always returns false; this page shows its own call to action through needLoginView in
     * refreshContent instead.
     */
    override fun shouldShowLoginPrompt(): Boolean {
        return false
    }

    override fun refreshContent() {
        // Chooses the prompt button: a signed-in user without premium or trial gets the upgrade
        // action, a guest gets sign-up, and a premium or trial user keeps the default button
        // visibility.
        needLoginView?.let { loginView ->
            if (!AccountSession.sharedInstance.isGuest() && !AccountSession.sharedInstance.isPremiumOrTrial()) {
                loginView.setLoginButton(getString(R.string.paid_upgrade_description)) { openUpgradePage(it) }
            } else if (AccountSession.sharedInstance.isGuest()) {
                loginView.setLoginButton(getString(R.string.login_sign_up)) { openSignUpPage(it) }
            } else {
                loginView.updateLoginButtonVisibility()
            }
        }

        // Later calls only rebind every row, because the set of downloads may have changed; the
        // layout manager and the decoration are therefore added only once.
        adapter?.let {
            it.notifyDataSetChanged()
        } ?: run {
            recyclerView?.layoutManager = LinearLayoutManager(this)
            adapter = OfflineEpisodeAdapter().apply {
                addSelection(object : SelectHelper.Select {
                    override fun onSelectionChanged() {
                        toolbar?.let { toolbar ->
                            if (selectCount == 0) {
                                toolbar.title = getString(R.string.select_item)
                            } else {
                                toolbar.title = String.format(getString(R.string.select_item_with_count), selectCount.toString())
                            }
                        }
                        // Rebuilding the menu lets onPrepareOptionsMenu update the delete item for
                        // the new selection through offlineDeleter.
                        invalidateOptionsMenu()
                    }

                    override fun onItemSelected(item: Any) {

                    }

                    override fun onItemDeselected(item: Any) {

                    }
                })
                recyclerView?.adapter = this
            }
            recyclerView?.addItemDecoration(object: RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Only TIP rows get spacing, 10dp above and the same below; other rows keep
                    // zero offsets. The row type is compared against the enum's hashCode, so it
                    // must equal what the adapter returns from getItemViewType.
                    parent.getChildAdapterPosition(view).let { position ->
                        if (position != RecyclerView.NO_POSITION &&
                                adapter!!.getItemViewType(position) == OfflineEpisodeAdapter.ViewType.TIP.hashCode()) {
                            outRect.top = DpUtils.dpToPx(10, this@OfflineListActivity)
                            outRect.bottom = outRect.top
                        }
                    }
                }
            })
        }
        val hasDownloads = App.offline.count > 0

        val isPremium = AccountSession.sharedInstance.isPremiumOrTrial()
        val isOnline = NetworkStatusHelper.getInstance().isOnline
        // Example: no downloads, a free user and a connection give false, so the list is hidden;
        // the same user offline gives true and the list shows.
        val shouldShowCurrentPage = (hasDownloads || isPremium || !isOnline)

        recyclerView?.setVisibility(if (shouldShowCurrentPage) View.VISIBLE else View.GONE)

        offlineStatusPanel?.refresh()
        capacityView?.refresh()
        generalActionView?.refresh(this)

        // Hidden while editing so the status row does not show between edit mode and the list.
        offlineStatusView?.setVisibility(if (!hasDownloads || editing || !shouldShowCurrentPage) View.GONE else View.VISIBLE)

        // Visible unless there are downloads and the list is shown; e.g. a premium user with zero
        // downloads sees the empty list together with the state view.
        stateView?.setVisible(!(hasDownloads && shouldShowCurrentPage))

        // Menu items depend on the download count, so they are recomputed after every refresh.
        invalidateOptionsMenu()
    }

    override fun hideErrorView() {
        super.hideErrorView()
        // After the base handling, the state view is also taken out of the layout.
        stateView?.setGone()
    }

    /**
     * editing is set before invalidateOptionsMenu so onPrepareOptionsMenu swaps edit for delete
     * and expands the adapter.
     */
    private fun enterEditMode() {
        editing = true

        offlineStatusView?.setVisibility(View.GONE)

        toolbar?.let { toolbar ->
            toolbar.navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_close)
            // onOptionsItemSelected enters edit mode only when the adapter exists, so the !! in
            // the else branch has an adapter to read.
            if (adapter?.selectCount == 0) {
                toolbar.title = getString(R.string.select_item)
            } else {
                toolbar.title = String.format(getString(R.string.select_item_with_count), adapter!!.selectCount.toString())
            }
        }

        invalidateOptionsMenu()
    }

    /**
     * Clears the selection and restores the back icon and page title. If no downloads remain it
     * then calls onBackPressed; editing is already false, so that closes the page instead of
     * calling back here.
     */
    private fun exitEditMode() {
        editing = false
        adapter?.clearSelects()

        toolbar?.apply {
            navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
        }

        offlineStatusView?.setVisibility(View.VISIBLE)
        supportActionBar?.title = getString(R.string.offline_list_name)
        invalidateOptionsMenu()

        if (App.offline.isEmpty) {
            onBackPressed()
        }
    }

    /**
     * Launches an EventAction tagged with the download-list page source, using the tapped view's
     * context.
     */
    private fun openUpgradePage(view: View) {
        ButtonClickTracker.post(ButtonClickTracker.ButtonAction.empty_tips_to_upgrade)

        val eventAction = EventAction()
        eventAction.eventType = AccountEvents.PageSource.DOWNLOAD_LIST
        eventAction.launch(view.context)
    }

    /**
     * A CallToSigningEvent marked with the download-list button position is attached to the login
     * action before it launches.
     */
    private fun openSignUpPage(view: View) {
        ButtonClickTracker.post(ButtonClickTracker.ButtonAction.empty_tips_to_sign_up)

        val loginAction = LoginAction()
        val event = CallToSigningEvent()
        event.withButtonPosition(CallToSigningEvent.CallToSigningButton.DOWNLOAD_LIST)
        loginAction.addCallback(event)
        loginAction.launch(view.context)
    }

    /**
     * Shows, after a 200 ms delay, a dialog whose confirm action deletes only this episode and
     * then leaves edit mode; canShow always allows it to appear.
     */
    private fun showDeleteInvalidDialog(episodeId: String) {
        val targets = arrayListOf(episodeId)
        var config = AlertConfig()
                .setTitle(getString(R.string.title_invalid))
                .setDescription(getString(R.string.offline_delete_invalid_episode))
                .setCancelText(getString(R.string.play_zone_next_time))
                .setIconRes(R.color.accent_01)
                .setConfirmText(getString(R.string.offline_delete))
                .setPositiveAction(object: LaunchAction() {
                    override fun launch(context: Context) {
                        offlineDeleter?.deleteEpisodes(targets)
                        exitEditMode()
                    }
                    // The anonymous action writes nothing to a Parcel, so it carries no state when
                    // parceled.
                    override fun describeContents() = 0
                    override fun writeToParcel(dest: Parcel, flags: Int) {}
                })
        var dialog = GeneralTipDialog.newInstance(config)
        DialogLauncher()
                .setDelay(200L)
                .setFragmentManager(supportFragmentManager)
                .setDialog(dialog)
                .show(this@OfflineListActivity, object : DialogLauncher.ShowCallback{
            override fun onShow() {

            }
            override fun canShow(): Boolean {
                return true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_offline_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs after every invalidateOptionsMenu. Edit is visible only outside edit mode with
     * downloads present, delete only in edit mode; setExpanded keeps the list layout in step with
     * the editing flag.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.offline_edit).isVisible = !editing &&
                App.offline.count > 0
        menu.findItem(R.id.offline_delete).isVisible = editing
        if (editing) {
            offlineDeleter?.updateMenuItem(menu.findItem(R.id.offline_delete), adapter)
        }
        adapter?.setExpanded(editing)

        val enableEdit = App.offline.count > 0
        menu.findItem(R.id.offline_edit).isEnabled = enableEdit

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.offline_delete -> {
                // Both !! rely on edit mode having been entered, which needs an adapter; deletion
                // comes first, then edit mode ends, then a short snackbar confirms.
                offlineDeleter!!.deleteEpisodes(adapter!!.selectedIds)
                exitEditMode()
                Snackbar.make(findViewById<View>(R.id.layout_offline_list), getString(R.string.delete_download), Snackbar.LENGTH_SHORT).show()
            }
            R.id.offline_edit -> {
                // Edit mode is entered only when downloads exist and the adapter has been built.
                if (App.offline.count > 0) {
                    adapter?.let {
                        enterEditMode()
                    }
                }
            }
        }
        // The superclass result is returned for every item, handled here or not.
        return super.onOptionsItemSelected(item)
    }

    /**
     * While editing, back only leaves edit mode; the toolbar home button also comes through here,
     * so it behaves the same way.
     */
    override fun onBackPressed() {
        if (editing) {
            exitEditMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the userListener registered in onCreate.
        EventBus.instance.unregister(userListener)
    }
}
