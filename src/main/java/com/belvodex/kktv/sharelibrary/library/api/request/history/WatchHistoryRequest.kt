/*
 * A GET of the watch history. parseData fills titles from the response's titles array, so titles
 * is empty until a response arrives.
 */
package com.belvodex.kktv.sharelibrary.library.api.request.history

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import app.util.JsonUtils
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject

/**
 * The titles the user has played, most recent first.
 */
class WatchHistoryRequest : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/users/me/watch_history") {
    var titles = ArrayList<Title>()
        private set

    override fun parseData(data: JSONObject) {
        // Each parsed response replaces the list rather than adding to it.
        titles = JsonUtils.getList(data, "titles", Title::class.java)
    }
}
