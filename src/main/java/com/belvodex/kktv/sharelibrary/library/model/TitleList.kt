/*
 * Holds a titled list of items plus its display and sharing strings, filled once from a JSON
 * object in init.
 */
package com.belvodex.kktv.sharelibrary.library.model

import app.util.JsonUtils
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The SerializedName annotations name the same keys that init reads through JsonUtils, and the
 * private setters leave init as the only place in this class that assigns these fields.
 */
class TitleList(jObj: JSONObject) {
    @SerializedName("id")
    var id: String = ""
        private set


    @SerializedName("background_image_url")
    var backgroundImageUrl: String = ""
        private set


    @SerializedName("copyright")
    var copyright: String = ""
        private set


    @SerializedName("description")
    var description: String = ""
        private set


    @SerializedName("redirect_url")
    var redirectUrl: String = ""
        private set


    @SerializedName("fallback_msg")
    var fallbackMsg: String = ""
        private set


    @SerializedName("share_link")
    var shareLink: String = ""
        private set


    @SerializedName("name")
    var name: String = ""
        private set

    @SerializedName("items")
    var items: ArrayList<Title>? = null
        private set

    init {
        id = JsonUtils.getString(jObj, "id")
        backgroundImageUrl = JsonUtils.getString(jObj, "background_image_url")
        copyright = JsonUtils.getString(jObj, "copyright")
        description = JsonUtils.getString(jObj, "description")
        redirectUrl = JsonUtils.getString(jObj, "redirect_url")
        fallbackMsg = JsonUtils.getString(jObj, "fallback_msg")
        shareLink = JsonUtils.getString(jObj, "share_link")
        name = JsonUtils.getString(jObj, "name")
        // items is nullable and starts null; it holds whatever JsonUtils.getList returns for the
        // items key.
        items = JsonUtils.getList(jObj, "items", Title::class.java)
    }
}
