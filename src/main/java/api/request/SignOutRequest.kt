/*
 * Sends an authorized GET to v3/auth/signout on the base URL, and parseData reads nothing from the
 * reply.
 */
package api.request

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONObject

class SignOutRequest : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/auth/signout") {

    override fun parseData(dataObject: JSONObject) {}
}
