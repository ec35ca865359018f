package api2

import account.AccountSession
import api.HttpMethod
import app.api.ApiRequest
import org.json.JSONObject

/**
 * Signs this device in afresh as a guest (the server knows the device by the X-Device-ID header
 * every ApiRequest carries).
 */
class SignInRequest : ApiRequest(HttpMethod.POST, getBaseUrl() + "v3/auth/signin") {

    override fun parseData(dataObject: JSONObject?) {
        AccountSession.getSharedInstance().loadFromJson(dataObject, AccountSession.LoginProvider.GUEST_KKTV)
    }
}
