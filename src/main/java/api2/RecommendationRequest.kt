package api2

import account.AccountSession
import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import com.belvodex.kktv.sharelibrary.library.model.User
import org.json.JSONObject

/**
 * Re-fetches the signed-in user and hands it to the session (which saves the id and posts the
 * User on the bus).
 */
class RecommendationRequest : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/users/me") {

    override fun parseData(dataObject: JSONObject) {
        AccountSession.getSharedInstance().updateUser(User(dataObject))
    }
}
