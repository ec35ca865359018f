/*
 * Exercises CollectionFragment for the genre:drama collection inside a bare AppCompatActivity that
 * gives it a toolbar as action bar and a container. setUp adds 22 drama films to the server, which
 * makes more than one page of 20. One test checks the first request's page and page_size, scrolls
 * to the last row, and waits for page 2 and 24 rows in all. The other clicks the popularity sort
 * tab, then the 台灣 filter chip, and checks that sort and country appear together in a later
 * request. layout() gives the RecyclerView a fixed size so that scrolling and binding take effect.
 */
package com.belvodex.kktv.ui.page.collection

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.action.CollectionTarget
import app.analytics2.CollectionViewedEvent
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.json.JSONArray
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

/** A collection shows its titles page by page, and its sort tabs and filters go into the request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CollectionFragmentTest {
    /** The home screen's part: a page with an action bar that holds the collection. */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so the AppCompat views are created with an
            // AppCompat theme.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The toolbar is set as the support action bar, as on the home screen's page.
                addView(Toolbar(this@Host).also { setSupportActionBar(it) })
                // -1 is MATCH_PARENT for both width and height, so the container fills the rest of
                // the page.
                addView(FrameLayout(this@Host).apply { id = CONTAINER }, LinearLayout.LayoutParams(-1, -1))
            })
        }

        companion object {
            /**
             * The id is generated once per process, so it cannot clash with the app's resource
             * ids.
             */
            val CONTAINER = View.generateViewId()
        }
    }

    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        // Release years run from 2001 to 2022, one for each added title.
        for (i in 1..22) {
            server.state.addTitle(JSONObject().put("id", "t-drama-$i").put("title", "Drama $i").put("title_type", "film")
                .put("status", "license_valid").put("release_year", 2000 + i)
                .put("genres", JSONArray().put(JSONObject().put("id", "drama").put("name", "劇情"))))
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun open(): Pair<Host, CollectionFragment> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = CollectionFragment.newInstance(CollectionTarget().setCollectionId("genre:drama")
            .setSortType(CollectionViewedEvent.CollectionType.GENRE))
        // commitNow attaches the fragment synchronously, so requireView works right after open()
        // returns.
        host.supportFragmentManager.beginTransaction().add(Host.CONTAINER, fragment).commitNow()
        return host to fragment
    }

    private fun layout(list: RecyclerView, height: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, height)
    }

    @Test
    fun showsItsTitlesAndLoadsPageTwoOnScroll() {
        val (_, fragment) = open()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_collection)
        // Page 1 holds 20 rows, which matches the page_size checked below.
        ListsHost.waitFor("page 1") { (list.adapter?.itemCount ?: 0) >= 20 }
        assertEquals("20", server.last("GET", "/v3/collections/genre:drama").param("page_size"))
        assertEquals("1", server.last("GET", "/v3/collections/genre:drama").param("page"))

        layout(list, 1920)
        // Layout runs before the scroll so the list has a size, and again after so the scroll
        // takes effect and binds the end of the list, which triggers the request for page 2.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        layout(list, 1920)
        ListsHost.waitFor("page 2") { server.last("GET", "/v3/collections/genre:drama").param("page") == "2" }
        // The 22 added and the data file's two dramas.
        ListsHost.waitFor("all 24 titles, no more to load") { list.adapter!!.itemCount == 24 }
    }

    @Test
    fun sortTabAndFilterGoIntoTheRequest() {
        val (host, _) = open()
        // The sort tabs exist only after page 1 loads, so their view is the signal to wait for.
        ListsHost.waitFor("page 1 and its sort tabs") { host.findViewById<View>(R.id.container_hot) != null }

        host.findViewById<View>(R.id.container_hot).performClick()
        ListsHost.waitFor("sorted by popularity") { server.last("GET", "/v3/collections/genre:drama").param("sort") == "1" }

        val chips = host.findViewById<LinearLayout>(R.id.layout_filters)
        ListsHost.waitFor("the filters") { chips.childCount > 0 }
        // Each child of layout_filters is a row LinearLayout of TextView chips. The rows are
        // flattened to find the chip labelled 台灣, and first throws if there is none.
        val taiwan = (0 until chips.childCount).map { chips.getChildAt(it) as LinearLayout }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
            .first { it.text == "台灣" }
        taiwan.performClick()
        ListsHost.waitFor("filtered by country") {
            // Both params in one request show that the filter keeps the chosen sort instead of
            // resetting it.
            server.last("GET", "/v3/collections/genre:drama").let { it.param("country") == "台灣" && it.param("sort") == "1" }
        }
    }
}
