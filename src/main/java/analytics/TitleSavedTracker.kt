/*
 * Reports saving or unsaving a title. trackTitleSaved builds the title property map and dispatches
 * an action that sends Title Saved or Title Unsaved, arming deferred trackers only on save.
 */
package analytics

import android.content.Context
import app.analytics.DeferredTracker
import app.analytics.AnalyticsTracker as EventTracker
import app.analytics.FirebaseTracker
import java.util.LinkedHashMap

class TitleSavedTracker(context: Context?) : ContentPropertyTracker<TitleSavedTracker>() {

    init {
        // With a null context no Firebase tracker is added.
        context?.let {
            addTracker(FirebaseTracker(it))
        }
    }

    fun trackTitleSaved(saved: Boolean) {
        dispatch(TitleSavedAction(saved), titleProperties())
    }

    class TitleSavedAction(private val saved: Boolean) : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            if (saved) {
                if (tracker is DeferredTracker) {
                    tracker.arm()
                }
                tracker.trackEvent("Title Saved", property)
            } else {
                tracker.trackEvent("Title Unsaved", property)
            }
        }
    }

}
