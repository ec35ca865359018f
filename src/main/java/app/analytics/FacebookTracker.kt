/*
 * Logs only event names to Facebook through one AppEventsLogger built from the application
 * context. Each event's property map is dropped, and the user ID and property calls do nothing.
 */
package app.analytics

import android.content.Context
import com.facebook.appevents.AppEventsLogger
import app.util.Logger

class FacebookTracker(context: Context) : DeferredTracker() {
    private val logger: AppEventsLogger = AppEventsLogger.newLogger(context.applicationContext)

    override fun setUserId(id: String?, alias: String?) {
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {
    }

    override fun incrementUserProperty(name: String?, count: Int) {
    }

    override fun sendEvent(name: String, map: LinkedHashMap<String, Any?>) {
        logger.logEvent(name)
        Logger.debug("Facebook tracking event:$name")
    }
}
