package com.belvodex.kktv.data.remote.api.account

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Binds the account of a sign-in token to the current account: POST v3/auth/<type> {token}, type
 * "bind" or "kkidbind". A refused bind answers 400 with the reason as the status subtype.
 */
class BindTask(token: String, type: String) : AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/auth/" + type) {
    init {
        try {
            setBody(JSONObject().put("token", token).toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject) {}
}
