/*
 * Sends an authorized GET to v3/auth/verify_token on the base URL, and parseData reads nothing
 * from the reply.
 */
package api.request

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONObject

class VerifyTokenRequest : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/auth/verify_token") {

    override fun parseData(dataObject: JSONObject?) {}
}
