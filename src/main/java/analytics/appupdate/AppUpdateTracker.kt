package analytics.appupdate

import analytics.AnalyticsTracker
import java.util.LinkedHashMap
import tracking.EventTracker

class AppUpdateTracker : AnalyticsTracker() {

    /**
     * Both events send an empty property map; the event name comes solely from the TrackAction
     * class passed to dispatch.
     */
    fun trackUpdateConfirmed() {
        dispatch(UpdateConfirmedTracker(), linkedMapOf())
    }

    fun trackUpdateDisplayed() {
        dispatch(UpdateDisplayedTracker(), linkedMapOf())
    }

    class UpdateConfirmedTracker : AnalyticsTracker.TrackAction {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any>) {
            tracker.trackEvent("In App Update Confirmed", property)
        }
    }

    class UpdateDisplayedTracker : AnalyticsTracker.TrackAction {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any>) {
            tracker.trackEvent("In App Update Displayed", property)
        }
    }
}
