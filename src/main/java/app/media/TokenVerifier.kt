/*
 * Sends a token verification request and acts on one outcome only. An error whose message parses
 * as a status with code 403 and message "token expired" triggers onTokenExpired. Success and all
 * other errors are ignored.
 */
package app.media

import api.ApiError
import api.ApiStatus
import api.HttpRequest
import api.request.VerifyTokenRequest
import org.json.JSONException
import org.json.JSONObject

class TokenVerifier() {
    interface VerifyCallback {
        fun onTokenExpired()
    }

    fun verifyToken(verifyTokenResult: VerifyCallback) {
        val client = VerifyTokenRequest()
        client.setListener(VerifyResponseListener(verifyTokenResult))
        client.execute()
    }

    internal class VerifyResponseListener(private val callback: VerifyCallback) :
        HttpRequest.Listener {
        override fun onSuccess() = Unit

        override fun onError(error: ApiError?) {
            try {
                if (error?.message?.isNotEmpty() == true) {
                    // Message text that isn't valid JSON is swallowed by the catch below.
                    val status = ApiStatus(JSONObject(error.message))
                    if (error.code == 403 && status.message == "token expired") {
                        callback.onTokenExpired()
                    }
                }
            } catch (_: JSONException) {
            }
        }
    }
}
