/*
 * Posts a playback token to the heartbeat endpoint and keeps the server's answer as a PlayZone.
 * The body is built once in init. On success, parseData replaces playZone from the response data.
 * On error, shouldDeliverError builds playZone from the error message before deferring to the base
 * decision.
 */
package playback.request

import api.ApiError
import api.HttpMethod
import app.api.AuthorizedRequest
import com.belvodex.kktv.sharelibrary.library.model.player.PlayZone
import org.json.JSONObject

class HeartbeatRequest(playbackToken: String, deviceID: String) : AuthorizedRequest(
    HttpMethod.POST,
    "https://api-lb.videoservice.example/v3/heartbeat"
) {
    /**
     * Starts as a default PlayZone until parseData or shouldDeliverError replaces it; only this
     * class can assign it.
     */
    var playZone = PlayZone()
        private set

    init {
        val payload = JSONObject()
        payload.put("playback_token", playbackToken)
        setBody(payload.toString())
    }

    override fun parseData(dataObject: JSONObject) {
        playZone = PlayZone(dataObject)
    }

    override fun shouldDeliverError(error: ApiError): Boolean {
        playZone = PlayZone(error.message)
        return super.shouldDeliverError(error)

    }

    override fun isServiceDown(error: ApiError): Boolean {
        return false
    }

    override fun isMaintenance(error: ApiError): Boolean {
        return false
    }
}
