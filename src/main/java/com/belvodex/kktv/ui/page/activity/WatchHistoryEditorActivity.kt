package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvodex.kktv.R
import com.belvodex.kktv.library.tracking.event.LoginEventFactory
import com.belvodex.kktv.library.tracking.event.history.WatchHistoryEditEvent
import com.belvodex.kktv.library.tracking.event.history.WatchHistoryPageEvent
import api.ApiError
import com.belvodex.kktv.sharelibrary.library.api.ApiRequest
import com.belvodex.kktv.sharelibrary.library.api.request.history.DeleteWatchHistoryRequest
import com.belvodex.kktv.sharelibrary.library.api.request.history.WatchHistoryRequest
import eventbus.EventBus
import events.RefreshWatchHistoryEvent
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed
import com.belvodex.kktv.sharelibrary.library.tracking.event.TrackingEvent
import com.belvodex.kktv.sharelibrary.ui.helper.EmptyUIHelper
import resource.StringProvider as DrawableProvider
import com.belvodex.kktv.ui.adapter.history.WatchHistoryAdapter
import kotlinx.android.synthetic.main.activity_watch_history_editor.*

class WatchHistoryEditorActivity : BaseActivity() {

    private lateinit var emptyUIHelper: EmptyUIHelper

    private var historyAdapter: WatchHistoryAdapter? = null

    private var editMode: Boolean = false

    private var historyLoader: WatchHistoryRequest? = null

    private var deleteTask: DeleteWatchHistoryRequest? = null

    // Any User or UpdateLastPlayed event reloads the list; pending requests are cancelled first so
    // an older response cannot land after the new one.
    private val busListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is User || event is UpdateLastPlayed) {
                cancelRequests()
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
                val value = temp.getQueryParameter("location") ?: "0"
                location = value.toInt()
            }
        } else if (intent.hasExtra(locationName)) {
            location = intent.getIntExtra(locationName, 0)
        }

        // The location is an index into Location.values(); with no query parameter and no extra it
        // stays 0.
        pageEvent.setLocation(locationValues[location])

        pageEvent.send()

        toolBar.title = getString(R.string.offline_list_name)
        setSupportActionBar(toolBar)

        emptyUIHelper = EmptyUIHelper(needLoginView.apply {
            setTrackingEvent(LoginEventFactory().create(LoginEventFactory.Source.WATCH_HISTORY) as TrackingEvent)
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
                // Edit shows only outside edit mode and when the loaded content is a non-empty
                // list; a missing loader or non-list content counts as empty.
                isVisible = !editMode
                        && ((historyLoader?.getFeature()?.content as? ArrayList<*>)?.isNotEmpty() ?: false)
            }

            findItem(R.id.delete)?.apply {
                // Delete is visible throughout edit mode but enabled only while something is
                // selected.
                isEnabled = historyAdapter?.hasSelectedItems() ?: false
                isVisible = editMode
            }
        }

        toolBar.apply {
            title = if (editMode) {
                if (historyAdapter?.hasSelectedItems() ?: false) {
                    String.format(getString(R.string.select_item_with_count), historyAdapter?.getSelectedIds()?.size)
                } else {
                    getString(R.string.select_item)
                }
            } else {
                getString(R.string.film_last_time_playback)
            }
            navigationIcon = DrawableProvider.getInstance()
                    .getDrawable(if (editMode) R.drawable.ico_close else R.drawable.ico_back)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home goes through onBackPressed so that in edit mode it leaves edit mode instead of
            // closing the screen.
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

                // Only one delete runs at a time; starting another cancels the previous one.
                deleteTask?.cancel()

                // With no adapter an empty id array is sent.
                deleteTask = DeleteWatchHistoryRequest(*(historyAdapter?.getSelectedIds() ?: emptyArray())).apply {
                    setCallback(object : ApiRequest.Callback {
                        override fun onSuccess() {
                            // Selected items are removed after edit mode is turned off but before
                            // the empty check, so the emptiness check sees the remaining count.
                            editMode = false
                            historyAdapter?.setEditMode(editMode)
                            progressBar.visibility = View.GONE
                            historyAdapter?.removeSelectedItems()
                            invalidateOptionsMenu()
                            EventBus.getInstance().post(WatchHistoryChangedEvent())
                            emptyUIHelper.setEmpty(historyAdapter?.itemCount == 0)
                        }

                        override fun onFailure(error: ApiError) {
                            progressBar.visibility = View.GONE
                            Toast.makeText(this@WatchHistoryEditorActivity, R.string.send_report_fail, Toast.LENGTH_SHORT).show()
                        }
                    })
                    // The progress bar is shown before start; both callbacks hide it again.
                    progressBar.visibility = View.VISIBLE
                    start()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (editMode) {
            editMode = false
            historyAdapter?.setEditMode(editMode)
            historyAdapter?.clearSelection()
            // Clearing the selection alone does not redraw the rows, so the whole list is
            // refreshed.
            historyAdapter?.notifyDataSetChanged()
            invalidateOptionsMenu()
        } else {
            super.onBackPressed()
        }
    }

    override fun loadData() {
        progressBar.visibility = View.VISIBLE
        emptyUIHelper.reset()

        WatchHistoryRequest().apply {
            setCallback(object : ApiRequest.Callback {
                override fun onSuccess() {
                    onLoadFinished()
                }

                override fun onFailure(error: ApiError) {
                    // Failure ends the load the same way as success.
                    onLoadFinished()
                }
            })

            startRequest(this)

            // refreshList reads its content from this loader.
            historyLoader = this
        }
    }

    override fun refreshList() {
        progressBar.visibility = View.GONE

        needLoginView.refresh()

        // A missing loader or non-list content shows the empty state.
        emptyUIHelper.setEmpty((historyLoader?.getFeature()?.content as? ArrayList<*>)?.isEmpty() ?: true)

        (historyLoader?.getFeature()?.content as? ArrayList<*>)?.let {
            // The adapter is built once on the first list; later lists replace its items only when
            // they differ by equals, so an equal list skips the redraw.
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
        // The edit item depends on the loaded content, so the menu is rebuilt.
        invalidateOptionsMenu()
    }

    // Marker event with no data, posted after a successful delete.
    class WatchHistoryChangedEvent : RefreshWatchHistoryEvent()
}
