/*
 * A single shared tracker for the "App Link Opened" event. track() sends the link's full string
 * under the "url" key to the inherited dispatch, along with an AppLinkOpenedTracker, whose track
 * names the event.
 */
package appupdate

import analytics.AnalyticsTracker
import android.net.Uri
import java.util.LinkedHashMap
import app.analytics.AnalyticsTracker as EventTracker

/**
 * Reports the app link (its target_url) that a page was opened with.
 */
class AppUpdateTracker private constructor() : AnalyticsTracker() {

    fun track(uri: Uri) {
        dispatch(AppLinkOpenedTracker(), linkedMapOf("url" to uri.toString()))
    }

    class AppLinkOpenedTracker : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("App Link Opened", property)
        }
    }

    companion object {
        /**
         * Created eagerly with the companion; getInstance is the only way to reach it, because the
         * constructor is private.
         */
        private val instance = AppUpdateTracker()

        @JvmStatic
        fun getInstance(): AppUpdateTracker = instance
    }
}
