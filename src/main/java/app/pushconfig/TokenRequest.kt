/*
 * Fetches a push-service access token by POSTing the client id and secret, both read from
 * StringProvider, as JSON. validateResponse stores the status and copies access_token, token_type
 * and expires_in from the body, so accessToken and tokenType stay empty until a response with a
 * body arrives; error handling follows the same rules as AppConfigRequest.
 */
package app.pushconfig

import api.ApiError
import api.ApiStatus
import api.HttpMethod
import api.HttpRequest
import app.base.AppStrings
import eventbus.EventBus
import resource.StringProvider
import app.media.LanguagePrefs
import org.json.JSONException
import org.json.JSONObject

/**
 * This class performs network request
 * to retrieve an access token for the push service
 */
class TokenRequest : HttpRequest(HttpMethod.POST, "https://push-api.example/v1/token") {
    private var response = ApiStatus()

    /**
     * Empty until parseToken runs, and only this class can set it.
     */
    var accessToken: String = ""
        private set
    var tokenType: String = ""
        private set
    private var expiresIn: Int = 10 * 60 // 10 min

    private fun isServiceDown(error: ApiError): Boolean {
        return error.code == 503 && response.type == "ServiceUnavailable" && response.subtype == "ServiceDown"
    }

    private fun isMaintenance(error: ApiError): Boolean {
        return error.code == 503 && response.type == "ServiceUnavailable" && response.subtype == "Maintenance"
    }

    init {
        addHeader("Content-Type", "application/json")
        val json = JSONObject()
        json.put("client_id", StringProvider.instance.getString(AppStrings.pushClientId))
        json.put("client_secret", StringProvider.instance.getString(AppStrings.pushClientSecret))
        setBody(json.toString())
    }

    /**
     * Always returns true, so a body lacking one of the token fields shows up only as the
     * JSONException thrown by getString or getInt in parseToken.
     */
    override fun validateResponse(json: JSONObject?): Boolean {
        response = ApiStatus(json)
        json?.let {
            parseToken(json)
        }
        return true
    }

    /**
     * Parse the token json in the success case
     */
    fun parseToken(json: JSONObject) {
        accessToken = json.getString("access_token")
        tokenType = json.getString("token_type")
        expiresIn = json.getInt("expires_in")
    }

    /**
     * A 503 body typed ServiceUnavailable with subtype Maintenance or ServiceDown posts the
     * matching ServiceState and is withheld from the caller; anything else, including messages
     * that fail to parse, is delivered.
     */
    override fun shouldDeliverError(error: ApiError): Boolean {
        try {
            if (error.message.isNotEmpty()) {
                val json = JSONObject(error.message)
                response = ApiStatus(json)
                if (isMaintenance(error)) {
                    LanguagePrefs.setLanguage(response.message)
                    EventBus.sharedInstance.post(LanguagePrefs.ServiceState.MAINTAIN)
                    return false
                }

                if (isServiceDown(error)) {
                    EventBus.sharedInstance.post(LanguagePrefs.ServiceState.DOWN)
                    return false
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return true
    }
}
