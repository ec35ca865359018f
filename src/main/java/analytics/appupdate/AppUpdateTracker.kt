package analytics.appupdate

import analytics.AnalyticsTracker
import java.util.LinkedHashMap
import app.analytics.AnalyticsTracker as EventTracker

class AppUpdateTracker : AnalyticsTracker() {

    /**
     * Both events send an empty property map; the event name comes solely from the Action2
     * class passed to dispatch.
     */
    fun trackUpdateConfirmed() {
        dispatch(UpdateConfirmedTracker(), linkedMapOf())
    }

    fun trackUpdateDisplayed() {
        dispatch(UpdateDisplayedTracker(), linkedMapOf())
    }

    class UpdateConfirmedTracker : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("In App Update Confirmed", property)
        }
    }

    class UpdateDisplayedTracker : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("In App Update Displayed", property)
        }
    }
}
