package app.analytics

import android.content.Context
import com.facebook.appevents.o_2
import app.util.Logger

/**
 * User ID and property calls are no-ops.
 */
class FacebookTracker(context: Context) : DeferredTracker() {
    private val logger: o_2 = o_2.b.g(context.applicationContext)

    override fun setUserId(id: String?, alias: String?) {
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {
    }

    override fun incrementUserProperty(name: String?, count: Int) {
    }

    /**
     * Only the event name is logged; the property map is dropped.
     */
    override fun sendEvent(name: String, map: LinkedHashMap<String, Any?>) {
        logger.b(name)
        Logger.debug("Facebook tracking event:$name")
    }
}
