/*
 * Shows the titles a user previously watched, along with a toolbar and a line naming the user's
 * account. onCreate reads the serialized title list and the account string from the launching
 * intent. onLoadData reports completion at once. onDataLoaded then either shows the empty layout,
 * or creates and binds the adapter on its first call; on later calls it refreshes the adapter only
 * when the list differs.
 */
package com.belvodex.kktv.ui.page.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import resource.StringProvider
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.adapter.history.WatchHistoryAdapter

class WatchHistoryViewActivity: BaseActivity() {

    /**
     * Stays null when the intent has no "watch_history_titles" extra, and onDataLoaded then shows
     * the empty layout.
     */
    private var watchHistoryTitles: ArrayList<Title>? = null

    private var adapter: WatchHistoryAdapter? = null
    private val toolBar: Toolbar by lazy { findViewById(R.id.toolBar) }
    private val layout_empty: View by lazy { findViewById(R.id.layout_empty) }
    private val recyclerList: RecyclerView by lazy { findViewById(R.id.recyclerList) }
    /**
     * Nullable, so a layout without this view simply skips setting the account text.
     */
    private val user_account: TextView? by lazy { findViewById(R.id.user_account) }

    override fun onLoadData() {
        onLoadComplete(true)
    }

    override fun onDataLoaded() {
        watchHistoryTitles?.let {
            if (it.isEmpty()) {
                layout_empty.visibility = View.VISIBLE
            } else {
                // On the first call this builds and binds the adapter, then returns, so the
                // comparison below only runs on later calls.
                adapter?: run {
                    adapter = WatchHistoryAdapter(it, null, true)
                    recyclerList.layoutManager = LinearLayoutManager(this)
                    recyclerList.adapter = adapter
                    return
                }
                // 資料不同時才更新列表
                when(adapter?.titles) {
                    // The when subject is compared with equals, so an equal list leaves the
                    // adapter and its rows untouched.
                    it -> {

                    }
                    else -> {
                        adapter?.updateTitles(it)
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        } ?: let {
            layout_empty.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_history)
        // Toolbar
        toolBar.run {
            title = getString(R.string.film_last_time_playback)
            navigationIcon = StringProvider.getInstance().getDrawable(R.drawable.ico_back)
            setSupportActionBar(this)
        }
        // 取得觀看歷程
        intent.getSerializableExtra("watch_history_titles")?.let {
            watchHistoryTitles = it as ArrayList<Title>
        }
        // 取得會員帳號
        val userAccount = intent.getStringExtra("user_account")
        user_account?.let {
            // The account string fills the placeholder in R.string.user_watch_history.
            val content = String.format(it.resources.getString(R.string.user_watch_history), userAccount)
            it.text = content
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's navigation icon reports android.R.id.home, so tapping it behaves like
            // Back; the super call still runs afterwards.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
    }
}
