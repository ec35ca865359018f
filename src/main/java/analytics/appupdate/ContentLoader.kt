package analytics.appupdate

import android.app.Activity
import api2.RecommendationRequest

/**
 * The home screen's refresh of the signed-in user: the session takes the fresh user and posts it,
 * so the home screen and the Dart side follow role changes made elsewhere (a purchase, the web).
 */
class ContentLoader private constructor() {

    fun load(activity: Activity) {
        if (!activity.isFinishing) RecommendationRequest().execute()
    }

    companion object {
        private val instance = ContentLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
