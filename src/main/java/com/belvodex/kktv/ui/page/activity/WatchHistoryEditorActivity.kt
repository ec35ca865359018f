/*
 * Shows the user's watch history and lets them pick entries and delete them. onLoadData starts a
 * WatchHistoryRequest and keeps it in historyLoader, and onDataLoaded builds or refreshes the
 * adapter from that request's titles. The options menu and the toolbar title and icon are rebuilt
 * from editMode and the adapter's selection each time the menu is invalidated. A delete sends the
 * selected ids, then leaves edit mode, drops those rows and posts WatchHistoryChangedEvent. The
 * bus listener is registered in onCreate and unregistered in onDestroy.
 */
package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import app.analytics2.CallToSigningEvent
import app.ui3.ViewVisibility
import com.belvodex.kktv.library.tracking.event.history.WatchHistoryEditEvent
import com.belvodex.kktv.library.tracking.event.history.WatchHistoryPageEvent
import api.ApiError
import api.HttpRequest
import com.belvodex.kktv.sharelibrary.library.api.request.history.DeleteWatchHistoryRequest
import com.belvodex.kktv.sharelibrary.library.api.request.history.WatchHistoryRequest
import eventbus.EventBus
import events.RefreshWatchHistoryEvent
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed
import resource.StringProvider
import com.belvodex.kktv.ui.adapter.history.WatchHistoryAdapter
import com.belvodex.kktv.ui.adapter.player.NeedLoginView

class WatchHistoryEditorActivity : BaseActivity() {

    /**
     * Set in onCreate, so onLoadData, onDataLoaded and delete callbacks must not run before it.
     */
    private lateinit var emptyUIHelper: ViewVisibility
    private val toolBar: Toolbar by lazy { findViewById(R.id.toolBar) }
    private val needLoginView: NeedLoginView by lazy { findViewById(R.id.needLoginView) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val recyclerList: RecyclerView by lazy { findViewById(R.id.recyclerList) }

    private var historyAdapter: WatchHistoryAdapter? = null

    /**
     * Drives which menu item shows, the toolbar title and icon, and whether back leaves edit mode
     * or closes the screen.
     */
    private var editMode: Boolean = false

    /**
     * Latest history request; its titles feed the adapter and the edit item's visibility, and it
     * is null until the first load starts.
     */
    private var historyLoader: WatchHistoryRequest? = null

    /**
     * Kept so that a new delete cancels one still in flight.
     */
    private var deleteTask: DeleteWatchHistoryRequest? = null

    /**
     * Login changes and playback updates both change the history, so either one triggers a fresh
     * load.
     */
    private val busListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is User || event is UpdateLastPlayed) {
                refreshContent()
                loadData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_watch_history_editor)

        // The entry location comes either from the deep link's query or from an intent extra
        var location = 0
        val pageEvent = WatchHistoryPageEvent()
        val locationName = WatchHistoryPageEvent.Location::class.java.simpleName
        val locationValues = WatchHistoryPageEvent.Location.values()
        if (intent.data != null) {
            val temp = intent.data
            if (temp != null) {
                // A missing parameter becomes "0", and a non-numeric value also ends as 0.
                val value = temp.getQueryParameter("location") ?: "0"
                location = value.toIntOrNull() ?: 0
            }
        } else if (intent.hasExtra(locationName)) {
            location = intent.getIntExtra(locationName, 0)
        }

        // Out-of-range indexes fall back to the first location, e.g. 7 with three values, or -1,
        // both give values[0].
        pageEvent.setLocation(locationValues.getOrElse(location) { locationValues[0] })

        pageEvent.send()

        toolBar.title = getString(R.string.offline_list_name)
        setSupportActionBar(toolBar)

        // The login prompt doubles as the empty view and tags its sign-in click with the
        // watch-history position.
        emptyUIHelper = ViewVisibility(needLoginView.apply {
            setTracking(CallToSigningEvent().withButtonPosition(CallToSigningEvent.CallToSigningButton.WATCH_HISTORY))
        })

        EventBus.getInstance().register(busListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getInstance().unregister(busListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_watch_history_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.apply {
            findItem(R.id.edit)?.apply {
                // Hidden while editing, and also when there is no loader or the loaded titles are
                // empty, since there is nothing to select.
                isVisible = !editMode
                        && (historyLoader?.titles?.isNotEmpty() ?: false)
            }

            findItem(R.id.delete)?.apply {
                // Delete stays disabled until at least one row is selected.
                isEnabled = historyAdapter?.hasSelectedItems() ?: false
                isVisible = editMode
            }
        }

        toolBar.apply {
            title = if (editMode) {
                if (historyAdapter?.hasSelectedItems() ?: false) {
                    // The count comes from the selected ids, e.g. three selected rows fill the
                    // format with 3.
                    String.format(getString(R.string.select_item_with_count), historyAdapter?.getSelectedIds()?.size)
                } else {
                    getString(R.string.select_item)
                }
            } else {
                getString(R.string.film_last_time_playback)
            }
            // In edit mode the icon is a close sign, because back then only exits edit mode.
            navigationIcon = StringProvider.getInstance()
                    .getDrawable(if (editMode) R.drawable.ico_close else R.drawable.ico_back)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar icon goes through onBackPressed, so it exits edit mode before it ever
            // closes the screen.
            android.R.id.home -> {
                onBackPressed()
            }

            R.id.edit -> {
                editMode = true
                historyAdapter?.setEditMode(editMode)
                invalidateOptionsMenu()
                WatchHistoryEditEvent().send()
            }

            R.id.delete -> {

                deleteTask?.cancel()

                // Selected ids are spread into the request's varargs, and with no adapter an empty
                // array is sent.
                deleteTask = DeleteWatchHistoryRequest(*(historyAdapter?.getSelectedIds() ?: emptyArray())).apply {
                    setListener(object : HttpRequest.Listener {
                        override fun onSuccess() {
                            editMode = false
                            historyAdapter?.setEditMode(editMode)
                            progressBar.visibility = View.GONE
                            // Rows are removed locally instead of reloading the whole history.
                            historyAdapter?.removeSelectedItems()
                            invalidateOptionsMenu()
                            EventBus.getInstance().post(WatchHistoryChangedEvent())
                            // Shows the empty view if the delete removed the last row.
                            emptyUIHelper.setVisible(historyAdapter?.itemCount == 0)
                        }

                        // Edit mode and the selection are kept on failure, so the user can retry.
                        override fun onError(error: ApiError) {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@WatchHistoryEditorActivity, R.string.send_report_fail, Toast.LENGTH_SHORT).show()
                        }
                    })
                    progressBar.visibility = View.VISIBLE
                    execute()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Clears the selection and redraws every row so the check marks disappear, instead of
        // closing the screen.
        if (editMode) {
            editMode = false
            historyAdapter?.setEditMode(editMode)
            historyAdapter?.clearSelection()
            historyAdapter?.notifyDataSetChanged()
            invalidateOptionsMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun onLoadData() {
        progressBar.visibility = View.VISIBLE
        emptyUIHelper.hide()

        // Success and error both call finishRequest, so loading ends either way, and a failure
        // leaves the titles empty or unchanged.
        WatchHistoryRequest().apply {
            setListener(object : HttpRequest.Listener {
                override fun onSuccess() {
                    finishRequest(this@apply)
                }

                override fun onError(error: ApiError) {
                    finishRequest(this@apply)
                }
            })

            startRequest(this)

            // Assigned after startRequest, and it replaces any earlier loader.
            historyLoader = this
        }
    }

    override fun onDataLoaded() {
        progressBar.visibility = View.GONE

        needLoginView.updateLoginButtonVisibility()

        // A missing loader shows the empty state.
        emptyUIHelper.setVisible(historyLoader?.titles?.isEmpty() ?: true)

        historyLoader?.titles?.let {
            // The adapter and list are set up only once; later loads replace the items only when
            // the new list is not equal to the current one.
            if (historyAdapter == null) {
                historyAdapter = WatchHistoryAdapter(it, object : WatchHistoryAdapter.OnSelectionChangedListener {
                    override fun onSelectionChanged() {
                        invalidateOptionsMenu()
                    }
                })

                recyclerList.apply {
                    layoutManager = LinearLayoutManager(this@WatchHistoryEditorActivity)
                    adapter = historyAdapter
                }
            } else if (historyAdapter?.getItems() != it) {
                historyAdapter?.setItems(it)
                historyAdapter?.notifyDataSetChanged()
            }
        }
        // Refreshes the menu so the edit item reflects whether titles now exist.
        invalidateOptionsMenu()
    }

    /**
     * Posted on the bus after a successful delete.
     */
    class WatchHistoryChangedEvent : RefreshWatchHistoryEvent()
}
