/*
 * Tracks the rewarded-ad experiment. The tracker reads the variant from remote config into shared
 * companion state and sends an "Experiment Engaged" event that names it. isRewardedAdVariant sees
 * only that stored value, so it reports the control default until trackExperiment has run.
 */
package experiment

import app.analytics.AnalyticsTracker
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.LinkedHashMap

class RewardedAdExperiment {

    companion object ExperimentVariantChecker {
        /**
         * Holds the control variant until trackExperiment overwrites it.
         */
        private var currentVariant = "en16_control_normal"

        fun isRewardedAdVariant(): Boolean {
            return currentVariant == "en16_variant_rewardedad"
        }
    }

    open class RewardedAdTrackedExperimentTracker : analytics.AnalyticsTracker() {
        fun trackExperiment(): RewardedAdTrackedExperimentTracker {
            currentVariant = FirebaseRemoteConfig.getInstance().getString("en16_rewardedad")
            val sender = object : analytics.AnalyticsTracker.Action2 {
                override fun track(tracker: AnalyticsTracker, property: LinkedHashMap<String, Any?>) {
                    tracker.trackEvent("Experiment Engaged", property)
                }
            }
            dispatch(sender, LinkedHashMap<String, Any?>().apply {
                put("experiment project name", "en16 rewarded ads")
                put("test group", currentVariant)
            })

            return this
        }
    }

}
