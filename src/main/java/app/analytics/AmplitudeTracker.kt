/*
 * Sends user identity, user properties, property increments and events straight to the shared
 * Amplitude client, fetched with Amplitude.getInstance() on every call, and writes a debug log
 * line for each. Property maps go through one private helper that turns them into a JSONObject.
 * Both setUserProperties and trackEvent use that helper, so the converted object is logged before
 * it is sent.
 */
package app.analytics

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import org.json.JSONObject
import app.util.Logger

/**
 * Forwards user and event calls to the Amplitude client and logs each one.
 */
class AmplitudeTracker : AnalyticsTracker() {
    override fun setUserId(id: String?, alias: String?) {
        val client = Amplitude.getInstance()
        client.setUserId(id)
        // The device ID is replaced only when an alias is given; a null alias leaves the current
        // device ID unchanged.
        if (alias != null) {
            client.setDeviceId(alias)
        }
        Logger.debug("Amplitude user ID:$id")
    }

    override fun setUserProperties(map: LinkedHashMap<String, Any?>) {
        Logger.debug("Amplitude user property")
        Amplitude.getInstance().setUserProperties(map.toJsonObject())
    }

    override fun incrementUserProperty(name: String?, count: Int) {
        // Identify().add adds count to the property's current value rather than overwriting it,
        // e.g. count 1 on a property holding 4 gives 5.
        val event = Identify().add(name, count)
        Amplitude.getInstance().identify(event)
        Logger.debug("Amplitude increase user property:$name count:$count")
    }

    override fun trackEvent(name: String, map: LinkedHashMap<String, Any?>) {
        Logger.debug("Amplitude tracking event:$name")
        Amplitude.getInstance().logEvent(name, map.toJsonObject())
    }

    private fun LinkedHashMap<String, Any?>.toJsonObject(): JSONObject {
        val obj = JSONObject(this)

        Logger.debug("Amplitude property:$obj")
        return obj
    }
}
