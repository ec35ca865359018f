/*
 * Checks that WatchHistoryEditorActivity deletes the selected titles through the server. setUp
 * signs in and seeds three played titles under u-premium in the server's state. The test enters
 * edit mode through the options menu, clicks the first two bound rows and triggers delete. It then
 * compares the server's stored history, the request body and the remaining row. rows() forces a
 * layout so there are rows to click and read.
 */
package com.belvodex.kktv.ui.page.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** The watch-history editor: pick two titles in edit mode and delete them on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchHistoryEditorActivityTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        ListsHost.signIn("0911000001")
        // History is keyed by user id, then by title id. computeIfAbsent creates the map for
        // u-premium, the key whose size is checked after the delete.
        val played = server.state.history.computeIfAbsent("u-premium") { HashMap() }
        listOf("t-film" to "e-film-1", "t-series" to "e-s1-2", "t-mini" to "e-mini-1").forEachIndexed { i, (title, episode) ->
            played[title] = JSONObject().put("episode_id", episode).put("last_played_offset", 60)
                .put("is_complete", false).put("updated_at", 1_700_000_000L + i)
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun rows(list: RecyclerView): List<View> {
        // A fixed 1080 by 1920 layout pass makes the list bind its rows before they are clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.text_name).text.toString()

    @Test
    fun deletesTwoSelectedTitlesOnTheServer() {
        val activity = Robolectric.buildActivity(WatchHistoryEditorActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerList)
        ListsHost.waitFor("three watched titles") { list.adapter?.itemCount == 3 }

        // Calling onOptionsItemSelected directly switches to edit mode without inflating a menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        val picked = rows(list).take(2)
        picked.forEach { it.performClick() }
        // Names are read before the delete, because the same row views may be rebound afterwards.
        val pickedNames = picked.map { name(it) }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.delete))

        // The server records a request after its answer, so the history has changed once the request is in.
        ListsHost.waitFor("the delete request") { server.last("DELETE", "/v3/users/me/watch_history") != null }
        // Three seeded entries minus two deleted leaves one.
        assertEquals(1, server.state.history["u-premium"]!!.size)
        assertEquals(2, server.last("DELETE", "/v3/users/me/watch_history").json().getJSONArray("title_ids").length())
        ListsHost.waitFor("one row left") { list.adapter?.itemCount == 1 }
        // The surviving row must be the title that was not picked.
        assertEquals(false, pickedNames.contains(name(rows(list)[0])))
    }
}
