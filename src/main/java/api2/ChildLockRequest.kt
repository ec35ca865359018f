/*
 * Sends an authorized POST that sets the current user's child lock, and ignores the response.
 */
package api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONObject

class ChildLockRequest(
    childLock: String?
) : AuthorizedRequest(
    HttpMethod.POST,
    "${ApiRequest.getBaseUrl()}v3/users/me/childlock"
) {

    init {
        // With a null childLock, put drops the key, which leaves an empty JSON object.
        val jsonBody = JSONObject()
            .put("childlock", childLock)
        setBody(jsonBody.toString())
    }

    override fun parseData(dataObject: JSONObject) {
    }

}
