/*
 * Registers a device with the push service: the constructor builds a POST whose JSON body holds
 * service, platform, device, user and user_state fields, with an Authorization header made of the
 * given token type and token. Each response is stored as ApiStatus, and error bodies that report a
 * 503 maintenance or service-down state become EventBus events instead of being delivered.
 */
package app.pushconfig

import account.AccountSession
import api.ApiError
import api.ApiStatus
import api.HttpMethod
import api.HttpRequest
import app.base.AppStrings
import eventbus.EventBus
import resource.StringProvider
import app.media.LanguagePrefs
import com.belvodex.kktv.sharelibrary.library.model.User
import org.json.JSONException
import org.json.JSONObject

class AppConfigRequest(pushAdminToken: String, pushAdminTokenType: String, deviceId: String, deviceToken: String) :
    HttpRequest(HttpMethod.POST, "https://push-api.example/v1/app-config") {
    private var response = ApiStatus()

    private var succeeded: Boolean = false

    private fun isServiceDown(error: ApiError): Boolean {
        return error.code == 503 && response.type == "ServiceUnavailable" && response.subtype == "ServiceDown"
    }

    private fun isMaintenance(error: ApiError): Boolean {
        return error.code == 503 && response.type == "ServiceUnavailable" && response.subtype == "Maintenance"
    }

    init {
        addHeader("Content-Type", "application/json")
        addHeader("Authorization", "$pushAdminTokenType $pushAdminToken")

        val user = AccountSession.sharedInstance.user

        val json = JSONObject()
        json.put("service", StringProvider.instance.getString(AppStrings.pushService))
        json.put("platform", "android")
        json.put("device_id", deviceId)
        json.put("device_token", deviceToken)
        // Falls back to the device id when there is no signed-in user id
        json.put("user_id", if (user != null && !user.id.isNullOrBlank()) user.id else deviceId)

        // user_state defaults to 2 for no user or any other role; for example, a PREMIUM user
        // whose type is not PRIME gets 4, and a PRIME one gets 5.
        var userState = 2
        if (user?.role == User.Role.FREE_TRIAL) {
            userState = 3
        } else if (user?.role == User.Role.PREMIUM) {
            if (user.type == User.Type.PRIME) {
                userState = 5
            } else {
                userState = 4
            }
        } else if (user?.role == User.Role.EXPIRED) {
            userState = 6
        }
        json.put("user_state", userState)

        setBody(json.toString())
    }

    /**
     * Always reports the response as valid; readSuccess uses getBoolean, which throws
     * JSONException when success is absent or not a boolean.
     */
    override fun validateResponse(json: JSONObject?): Boolean {
        response = ApiStatus(json)
        json?.let {
            readSuccess(it)
        }
        return true
    }

    fun readSuccess(json: JSONObject) {
        succeeded = json.getBoolean("success")
    }

    /**
     * Returning false keeps the error from the caller. The message is parsed first so that
     * isMaintenance and isServiceDown read the new response; an empty or non-JSON message, or any
     * other error, is delivered.
     */
    override fun shouldDeliverError(error: ApiError): Boolean {
        try {
            if (error.message.isNotEmpty()) {
                val json = JSONObject(error.message)
                response = ApiStatus(json)
                if (isMaintenance(error)) {
                    // Applies the message from the maintenance body through LanguagePrefs before
                    // announcing the state.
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
