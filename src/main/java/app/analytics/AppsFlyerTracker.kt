/*
 * Reports the user ID and events to AppsFlyer and ignores user properties and increments. As a
 * DeferredTracker, it sends an event only after arm() has been called.
 */
package app.analytics

import android.content.Context
import com.appsflyer.AppsFlyerLib
import app.util.Logger

class AppsFlyerTracker(context: Context) : DeferredTracker() {
    /**
     * Only the application context is stored, so this tracker does not keep the passed-in Context
     * alive.
     */
    private val appContext: Context = context.applicationContext

    override fun setUserId(id: String?, alias: String?) {
        AppsFlyerLib.getInstance().setCustomerUserId(id)
        Logger.debug("AppsFlyer set custom user ID:$id")
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {

    }

    override fun incrementUserProperty(name: String?, count: Int) {
    }

    override fun sendEvent(name: String, map: LinkedHashMap<String, Any?>) {
        AppsFlyerLib.getInstance().logEvent(appContext, name, map)
        Logger.debug("AppsFlyer tracking event:$name")
        Logger.debug("AppsFlyer property:$map")
    }
}
