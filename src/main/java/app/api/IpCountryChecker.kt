package app.api

import api.HttpMethod
import org.json.JSONObject

/**
 * Checks the user's country based on their IP address.
 */
class IpCountryChecker : ApiRequest(HttpMethod.GET, "https://api.video-service.example/v3/ipcheck") {

    /**
     * Reads true until parseData runs.
     */
    private var isTaiwan = true

    override fun parseData(json: JSONObject?) {
        // A missing "country" becomes "", which gives false. A null json throws.
        val countryCode = json!!.optString("country", "").lowercase()
        isTaiwan = countryCode == "tw"
    }

    fun isInTaiwan(): Boolean {
        return isTaiwan
    }
}
