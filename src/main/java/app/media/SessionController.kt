package app.media

import api.ApiError
import api.HttpRequest
import app.pushconfig.AppConfigRequest
import app.pushconfig.TokenRequest

/**
 * host and path live in the companion, so every instance shares them and the values from the
 * latest completed session apply.
 */
class SessionController {
    companion object {
        private var host = ""
        private var path = ""
        private var sessionClient: TokenRequest? = null
        private var connectClient: AppConfigRequest? = null

        fun setHost(hostParam: String) {
            host = hostParam
        }

        fun setPath(pathParam: String) {
            path = pathParam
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
        // An unfinished connect request is cancelled first. With a blank host or path, no new
        // request is started.
        disconnect()
        // Both values come from a completed session request
        if (!(host.isBlank() || path.isBlank())) {
            connectClient = AppConfigRequest(host, path, deviceId, deviceToken)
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
            // host and path are taken from accessToken and tokenType here, before the caller is
            // notified, so connect() can already use them.
            setHost(getSessionClient()!!.accessToken)
            setPath(getSessionClient()!!.tokenType)
            listener?.onSuccess()
        }

        override fun onError(error: ApiError?) {
            listener?.onError(error)
        }
    }
}
