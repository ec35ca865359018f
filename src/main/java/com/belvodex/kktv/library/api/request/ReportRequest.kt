package com.belvodex.kktv.library.api.request

import android.util.Base64
import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import app.feedback.FeedbackCategory
import eventbus.EventBus
import org.json.JSONObject

/**
 * A problem report. send() first hands the request to whoever is sending the report (the
 * ReportSender on the bus), which adds the contact email and photo and listens for the result.
 */
class ReportRequest : AuthorizedRequest(HttpMethod.POST, ApiRequest.getBaseUrl() + "v3/reports") {

    private var email: String = ""
    private var photo: ByteArray? = null

    fun attach(email: String, photo: ByteArray?) {
        this.email = email
        this.photo = photo
    }

    fun send(category: FeedbackCategory, content: String, extra: String?, titleId: String, titleName: String) {
        EventBus.getInstance().post(this)
        val body = JSONObject()
            .put("category", category.name.lowercase())
            .put("content", content)
            .put("email", email)
            .put("extra", extra)
            .put("title_id", titleId)
            .put("title_name", titleName)
        photo?.let { body.put("photo", Base64.encodeToString(it, Base64.NO_WRAP)) }
        setBody(body.toString())
        execute()
    }

    override fun parseData(data: JSONObject) {
    }
}
