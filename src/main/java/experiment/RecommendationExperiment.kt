/*
 * Reads a remote-config flag that picks the title recommendation source, and reports which group
 * the user is in. The companion check compares the config string to "rdc". The tracker sends an
 * "Experiment Engaged" event whose test group is "rdc" on a match and "inhouse" otherwise.
 */
package experiment

import app.analytics.AnalyticsTracker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.LinkedHashMap

class RecommendationExperiment {

    companion object RecommendationSourceChecker {
        fun isRdcSource(): Boolean {
            // Any other string puts the user in the in-house group.
            return FirebaseRemoteConfig.getInstance().getString("en14_recommendation_source") == "rdc"
        }
    }

    open class TitleRecommendationExperimentTracker : analytics.AnalyticsTracker() {
        fun trackExperiment(): TitleRecommendationExperimentTracker {
            val sender = object : analytics.AnalyticsTracker.Action2 {
                override fun track(tracker: AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
                    tracker.trackEvent("Experiment Engaged", property)
                }
            }
            dispatch(sender, LinkedHashMap<String, Any?>().apply {
                put("experiment project name", "Relative Title Recommendation AB testing")
                put("test group", if (isRdcSource()) "rdc" else "inhouse")
            })

            return this
        }
    }
}
