/*
 * A DELETE request whose JSON body, {"title_ids": [...]}, is built once from the vararg ids in
 * their given order. The response body is ignored.
 */
package com.belvodex.kktv.sharelibrary.library.api.request.history

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Removes the given titles from the user's watch history.
 */
class DeleteWatchHistoryRequest(vararg titleIds: String) :
    AuthorizedRequest(HttpMethod.DELETE, ApiRequest.getBaseUrl() + "v3/users/me/watch_history") {

    init {
        // Called with no ids, the body carries an empty array.
        setBody(JSONObject().put("title_ids", JSONArray(titleIds.toList())).toString())
    }

    override fun parseData(data: JSONObject) {
    }
}
