package app.media

import api.ApiError
import api.HttpRequest
import app.pushconfig.AppConfigRequest
import app.pushconfig.TokenRequest

/**
 * pushToken and pushTokenType live in the companion, so every instance shares them and the values
 * from the latest completed session apply.
 */
class SessionController {
    companion object {
        private var pushToken = ""
        private var pushTokenType = ""
        private var sessionClient: TokenRequest? = null
        private var connectClient: AppConfigRequest? = null

        fun setPushToken(token: String) {
            pushToken = token
        }

        fun setPushTokenType(tokenType: String) {
            pushTokenType = tokenType
        }

        fun getSessionClient(): TokenRequest? {
            return sessionClient
        }
    }

    fun disconnect() {
        if (!(connectClient == null || connectClient!!.isCanceled())) {
            connectClient!!.cancel()
        }
    }

    fun closeSession() {
        if (!(sessionClient == null || sessionClient!!.isCanceled())) {
            sessionClient!!.cancel()
        }
    }

    fun openSession(listener: HttpRequest.Listener?) {
        // A still-running session request is cancelled before it is replaced.
        closeSession()
        sessionClient = TokenRequest().apply {
            setListener(OpenSessionListener(listener))
        }
        sessionClient?.execute()
    }

    fun connect(deviceId: String, deviceToken: String) {
        // An unfinished connect request is cancelled first. With a blank token or token type, no
        // new request is started.
        disconnect()
        // Both values come from a completed session request
        if (!(pushToken.isBlank() || pushTokenType.isBlank())) {
            connectClient = AppConfigRequest(pushToken, pushTokenType, deviceId, deviceToken)
            connectClient!!.setListener(NoOpListener())
            connectClient!!.execute()
        }
    }

    class NoOpListener : HttpRequest.Listener {
        override fun onSuccess() {}
        override fun onError(error: ApiError?) {}
    }

    class OpenSessionListener(private val listener: HttpRequest.Listener?) : HttpRequest.Listener {
        override fun onSuccess() {
            // The token and its type are taken from accessToken and tokenType here, before the
            // caller is notified, so connect() can already use them.
            setPushToken(getSessionClient()!!.accessToken)
            setPushTokenType(getSessionClient()!!.tokenType)
            listener?.onSuccess()
        }

        override fun onError(error: ApiError?) {
            listener?.onError(error)
        }
    }
}
