/*
 * Opens the saved-titles and watch-history viewers with titles passed as intent extras, and checks
 * the names their lists render. Both use one two-title fixture. names() forces a layout first so
 * the lists have rows to read.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Another account's saved titles and watch history, shown read-only from the intent's extras. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReadOnlyListsTest {
    /**
     * Each Title is built from a JSON object holding an id, title, type and licence status.
     */
    private val titles = arrayListOf(
        Title(JSONObject("""{"id":"t-1","title":"Harbour Lights","title_type":"film","status":"license_valid"}""")),
        Title(JSONObject("""{"id":"t-2","title":"Night Market","title_type":"series","status":"license_valid"}""")))

    @Before
    fun setUp() = ListsHost.start(RuntimeEnvironment.getApplication())

    private fun names(list: RecyclerView): List<String> {
        // An exact 1080 by 1920 measure and layout makes the RecyclerView create its rows; without
        // a layout pass, childCount stays zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_name).text.toString() }
    }

    @Test
    fun savedTitlesOfAnAccountShowInAGrid() {
        val activity = Robolectric.buildActivity(MyFavoriteViewActivity::class.java, Intent()
            .putExtra(MyFavoriteViewActivity.EXTRA_FAVORITE_TITLES, titles)
            .putExtra(MyFavoriteViewActivity.EXTRA_USER_ACCOUNT, "amy@example.com")).setup().get()

        assertEquals(listOf("Harbour Lights", "Night Market"), names(activity.findViewById(R.id.recyclerList)))
        // The account passed in the extras appears within the header text.
        assertTrue(activity.findViewById<TextView>(R.id.user_account).text.contains("amy@example.com"))
    }

    @Test
    fun watchHistoryOfAnAccountShowsItsTitlesOrTheEmptyState() {
        // Watch history is given plain string keys here, not constants from the viewer class.
        val activity = Robolectric.buildActivity(WatchHistoryViewActivity::class.java, Intent()
            .putExtra("watch_history_titles", titles).putExtra("user_account", "amy@example.com")).setup().get()
        assertEquals(listOf("Harbour Lights", "Night Market"), names(activity.findViewById(R.id.recyclerList)))

        // An empty title list with no account extra must show the empty-state layout.
        val empty = Robolectric.buildActivity(WatchHistoryViewActivity::class.java, Intent()
            .putExtra("watch_history_titles", ArrayList<Title>())).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layout_empty).visibility)
    }
}
