package com.belvodex.kktv.analytics

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.analytics2.TopLevelPageClickEvent
import app.analytics2.TopLevelPageClickEvent.PageElement
import app.analytics2.TopLevelPageClickEvent.PageName
import com.amplitude.api.Amplitude
import com.amplitude.api.storedAmplitudeEvents
import network.NetworkStatusHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsDispatchTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        NetworkStatusHelper.init(app)
        // The host's part of AppBase.initServices: the Amplitude client, kept offline so nothing is uploaded.
        Amplitude.getInstance().initialize(app, "test").setOffline(true)
    }

    /** Waits for the SDK's log thread to store the newest event of that type. */
    private fun storedEvent(type: String, after: Int): JSONObject {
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
    fun clickReachesAmplitudeWithCommonProperties() {
        val before = count("Top-Level Page Clicked")
        // The offline-list button of the no-connection page (BackButtonStub) flushes this event.
        TopLevelPageClickEvent(PageElement.NO_CONNECTION_DOWNLOAD, PageName.NO_CONNECTION_DOWNLOAD).flush()

        val props = storedEvent("Top-Level Page Clicked", before).getJSONObject("event_properties")
        assertEquals("no connection", props.getString("page"))
        assertEquals("download list", props.getString("page element"))
        assertEquals("0.7.0", props.getString("log version"))
        assertEquals("android", props.getString("device mode"))
        assertEquals("wifi", props.getString("internet connection type"))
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
        assertFalse(props.has("title id"))
    }
}
