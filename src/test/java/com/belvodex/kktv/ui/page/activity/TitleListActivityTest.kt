/*
 * Drives TitleListActivity through link intents against a local server started for each test.
 * open() first checks that the manifest resolves the link to the activity, then builds the
 * activity. names() forces a layout so the RecyclerView has bound rows whose names can be read.
 * One test expects three named rows and the toolbar title for the chart list. The other waits for
 * the empty state, advances the main looper four seconds, and expects a new TitleListActivity for
 * the chart list.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvodex.kktv.R
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A title list link shows the list's titles; an empty list counts down and opens the chart list instead. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TitleListActivityTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun open(link: String): TitleListActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        // Resolving through the package manager proves the manifest's intent filter accepts this
        // link's scheme and host, so the test cannot pass on an intent the app would not route
        // here.
        assertTrue(app.packageManager.queryIntentActivities(intent, 0)
            .any { it.activityInfo.name == TitleListActivity::class.java.name })
        return Robolectric.buildActivity(TitleListActivity::class.java, intent).setup().get()
    }

    private fun names(list: RecyclerView): List<String> {
        // A fixed 1080 by 4000 pixel measure and layout pass makes the RecyclerView bind rows;
        // without it childCount stays 0. mapNotNull drops any child that has no text_name view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.text_name)?.text?.toString() }
    }

    @Test
    fun listLinkShowsItsTitles() {
        val activity = open("kktv://titleList/chart")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Loading is asynchronous, so this polls until three rows are bound instead of reading
        // once.
        ListsHost.waitFor("the list's titles") { names(list).size == 3 }
        assertEquals(listOf("山城偵探", "海邊的夏天", "港口燈火"), names(list))
        assertEquals("排行榜", activity.findViewById<TextView>(R.id.textToolbarTitle).text.toString())
        // server.last gives the latest recorded request with this method and path; its path shows
        // that the list id from the link went into the request.
        assertEquals("/v3/title_lists/chart", server.last("GET", "/v3/title_lists/chart").path)
    }

    @Test
    fun emptyListRedirectsAfterTheCountdown() {
        // An https link must reach the same activity as the kktv link, with its last segment used
        // as the list id.
        val activity = open("https://streaming.example/titleList/empty")
        ListsHost.waitFor("the empty state") { activity.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
        // Nothing has started yet, because the redirect waits for the countdown.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Advancing the main looper four seconds runs the countdown's posted steps, so the
        // redirect must fire within that time.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TitleListActivity::class.java.name, next.component!!.className)
        assertEquals("chart", next.getStringExtra(TitleListActivity.KEY_TITLE_LIST_ID))
    }
}
