/*
 * A GET request for one title list by id. parseData turns the response's data object into a
 * TitleList. titleList stays null until a response has been parsed.
 */
package com.belvodex.kktv.core.api.remote.service.title

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import com.belvodex.kktv.sharelibrary.library.model.TitleList
import org.json.JSONObject

/**
 * A curated title list with all its titles.
 */
class TitleListApi(id: String) : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/title_lists/" + id) {
    var titleList: TitleList? = null
        private set

    override fun parseData(data: JSONObject) {
        titleList = TitleList(data)
    }
}
