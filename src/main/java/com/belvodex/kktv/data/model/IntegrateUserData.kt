package com.belvodex.kktv.data.model

import org.json.JSONException
import org.json.JSONObject

/**
 * The existing account a bind ran into, read from the "data" of the bind's error body: its id and
 * its contact ways ("email", "phone"). otp_source names the one the code goes to first.
 */
class IntegrateUserData(userData: String) {
    private val data: JSONObject = try {
        JSONObject(userData).optJSONObject("data") ?: JSONObject()
    } catch (e: JSONException) {
        JSONObject()
    }

    val userId: String
        get() = data.optString("id")

    /**
     * The contact ways the account has, the OTP source first.
     */
    val sources: List<String>
        get() = listOf(getOtpSource(), "email", "phone").distinct().filter { data.optString(it).isNotEmpty() }

    fun getOtpSource(): String =
        data.optString("otp_source").ifEmpty { if (data.optString("email").isNotEmpty()) "email" else "phone" }

    fun getContactWay(source: String): String = data.optString(source)
}
