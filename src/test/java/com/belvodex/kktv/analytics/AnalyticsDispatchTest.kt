/*
 * Drives real app code that logs analytics events and reads them back from the Amplitude SDK's
 * local event store, without uploading them. setUp reports a connected Wi-Fi network, waits until
 * the app has started analytics, then sets the client offline. storedEvent and count compare how
 * many events of a type exist before and after an action, so events left by earlier tests don't
 * satisfy a check.
 */
package com.belvodex.kktv.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import app.action.DisallowPlayTarget
import app.action.TitleLaunchTarget
import app.analytics2.TitleDetailPageViewedEvent
import app.analytics2.TopLevelPageClickEvent
import app.analytics2.TopLevelPageClickEvent.PageElement
import app.analytics2.TopLevelPageClickEvent.PageName
import app.base.AppBase
import com.amplitude.api.Amplitude
import com.amplitude.api.storedAmplitudeEvents
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.page.activity.DisallowPlayActivity
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL

/** A click's event reaches the dispatcher's backend (Amplitude's event store) with the common properties. */
@RunWith(AppTestRunner::class)
class AnalyticsDispatchTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started as a field, so each test instance (one per test method under JUnit) gets its own
     * server, which tearDown stops.
     */
    private val server = LocalServer.start()

    @Before
    fun setUp() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network here is what the first test expects to see as the "wifi"
        // connection type.
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        // The App starts the Amplitude client; kept offline here so nothing is uploaded.
        ListsHost.waitFor("analytics started") { AppBase.ready }
        // Done after the wait, so it applies to the client the app has already set up.
        Amplitude.getInstance().setOffline(true)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Waits for the SDK's log thread to store the newest event of that type. */
    private fun storedEvent(type: String, after: Int): JSONObject {
        // Polls every 20 ms for up to 10 s of real time. With after = 2, it returns once a third
        // event of the type is stored, and gives the last one in the store's order.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val events = storedAmplitudeEvents(app).filter { it.getString("event_type") == type }
            if (events.size > after) return events.last()
            Thread.sleep(20)
        }
        throw AssertionError("Amplitude stored no \"$type\" event")
    }

    private fun count(type: String) = storedAmplitudeEvents(app).count { it.getString("event_type") == type }

    @Test
    fun aButtonClickReachesAmplitudeWithCommonProperties() {
        // The title's data comes over HTTP from the local server's /v3/titles/t-series answer,
        // read on the test thread.
        val title = Title(JSONObject(URL(server.url() + "/v3/titles/t-series").readText()).getJSONObject("data"))
        val player = Robolectric.buildActivity(Activity::class.java).setup().get()
        DisallowPlayTarget().setTitle(title).launch(player)
        // Opens the screen from the intent that the launch started on the player activity.
        val screen = Robolectric.buildActivity(DisallowPlayActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        // Counted before the click, so storedEvent waits for an event beyond those already stored.
        val before = count("Button Clicked")
        screen.findViewById<View>(R.id.btn_go_to_login).performClick()

        val props = storedEvent("Button Clicked", before).getJSONObject("event_properties")
        assertEquals("player", props.getString("page"))
        assertEquals("free_episode_end_to_sign_up", props.getString("action"))
        assertEquals("t-series", props.getString("title id"))
        assertEquals("0.7.0", props.getString("log version"))
        assertEquals("android", props.getString("device mode"))
        assertEquals("wifi", props.getString("internet connection type"))
    }

    @Test
    fun aTitleOpenedFromACollectionReportsItsSourceInWords() {
        val title = Title(JSONObject(URL(server.url() + "/v3/titles/t-series").readText()).getJSONObject("data"))
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        val before = count("Title Detail Page Viewed")
        // What a collection grid's title cell hands on when tapped.
        TitleLaunchTarget().setTitle(title).setSourcePage(TitleDetailPageViewedEvent.SourcePage.COLLECTION)
            .setSourceListName(TitleDetailPageViewedEvent.SourceListName.CUSTOM.apply { setValue("劇情") }).launch(home)

        val props = storedEvent("Title Detail Page Viewed", before).getJSONObject("event_properties")
        // The source page and list name arrive as words: COLLECTION as "collection page", and the
        // CUSTOM list name as the value set on it.
        assertEquals("collection page", props.getString("source page"))
        assertEquals("劇情", props.getString("source list name"))
    }

    @Test
    fun keysAddedToCommonPropertiesStayOutOfLaterEvents() {
        val event = TopLevelPageClickEvent(PageElement.GENRE, PageName.GENRE)
        // ContentPropertyTracker writes the title keys into the map it gets here.
        event.getCommonProperties()["title id"] = "01000001"
        val before = count("Top-Level Page Clicked")
        event.flush()

        val props = storedEvent("Top-Level Page Clicked", before).getJSONObject("event_properties")
        assertEquals("browse", props.getString("page"))
        // The key written into the returned map before flush is expected to be absent from the
        // stored event, while the event's own page value is present.
        assertFalse(props.has("title id"))
    }
}
