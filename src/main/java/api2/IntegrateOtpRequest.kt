package api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a one-time code to a contact way (source "email" or "phone") of the account to integrate.
 */
class IntegrateOtpRequest(userId: String, source: String) :
    AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/auth/integrate/otp") {
    init {
        try {
            setBody(JSONObject().put("user_id", userId).put("source", source).toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject) {}
}
