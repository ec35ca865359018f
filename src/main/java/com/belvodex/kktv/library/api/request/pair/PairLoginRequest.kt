package com.belvodex.kktv.library.api.request.pair

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Pairs the TV that shows this code with the signed-in account: POST v3/auth/pair {code}.
 */
class PairLoginRequest(code: String) : AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/auth/pair") {
    init {
        try {
            setBody(JSONObject().put("code", code).toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject) {}
}
