/*
 * Posts the phone number as JSON and loads the response data into the shared account session.
 */
package api2

import account.AccountSession
import api.HttpMethod
import app.api.ApiRequest
import org.json.JSONException
import org.json.JSONObject

class AuthTokenRequest(private var phone: String) : ApiRequest(
    HttpMethod.POST,
    "https://api.service.example/v3/auth/internal-tokens"
) {
    init {
        try {
            val jsonBody = JSONObject()
            jsonBody.put("phone", phone)
            setBody(jsonBody.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject?) {
        // The data is loaded with login provider UNKNOWN, and a null object is passed straight
        // through.
        AccountSession.getSharedInstance().loadFromJson(dataObject, AccountSession.LoginProvider.UNKNOWN)
    }
}
