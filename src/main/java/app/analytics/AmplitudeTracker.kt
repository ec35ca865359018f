package app.analytics

import e.a_2
import e.p_2
import org.json.JSONObject
import app.util.Logger

/**
 * Forwards user and event calls to the a_2 client and logs each one.
 */
class AmplitudeTracker : AnalyticsTracker() {
    override fun setUserId(id: String?, alias: String?) {
        val client = a_2.a()
        client.K0(id)
        // A null alias skips the call, so only the user ID is set.
        if (alias != null) {
            client.u0(alias)
        }
        Logger.debug("Amplitude user ID:$id")
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {
        Logger.debug("Amplitude user property")
        a_2.a().M0(map.toJsonObject())
    }

    override fun incrementUserProperty(name: String?, count: Int) {
        val event = p_2().b(name, count)
        a_2.a().K(event)
        Logger.debug("Amplitude increase user property:$name count:$count")
    }

    override fun trackEvent(name: String, map: LinkedHashMap<String, Any?>) {
        Logger.debug("Amplitude tracking event:$name")
        a_2.a().a0(name, map.toJsonObject())
    }

    /**
     * Logs the built object so the exact payload sent can be checked.
     */
    private fun LinkedHashMap<String, Any?>.toJsonObject(): JSONObject {
        val obj = JSONObject(this)

        Logger.debug("Amplitude property:$obj")
        return obj
    }
}
