package api2

import account.AccountSession
import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Proves the one-time code: the server signs this device in to the existing account and answers
 * with it (user and auth), which becomes the session.
 */
class IntegrateVerifyRequest(userId: String, code: String) :
    AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/auth/integrate/verify") {
    init {
        try {
            setBody(JSONObject().put("user_id", userId).put("code", code).toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject) {
        AccountSession.getSharedInstance().loadFromJson(dataObject, AccountSession.LoginProvider.KKID)
    }
}
