/*
 * Builds an authorized POST to v3/auth/family under the base URL, with a JSON body holding the
 * given code; the response data is not read.
 */
package app.auth

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

class FamilyAuthRequest(code: String) : AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/auth/family")
{
    init {

        try {
            val jobj = JSONObject()

            jobj.put("code", code)

            setBody(jobj.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun parseData(data: JSONObject) {

    }
}
