/*
 * Turns API errors into an error event with the request path, error code and DNS info, skipping
 * unassigned and canceled errors. When the error message is JSON with a status object, its type,
 * subtype and message are added as well.
 */
package analytics

import api.ApiError
import network.NetworkStatusHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap

class ApiErrorTracker: AnalyticsTracker() {
    fun trackApiError(path: String?, error: ApiError) {
        // unassigned errors are not tracked
        if (error.type == ApiError.ErrorType.NOT_ASSIGNED) return

        // canceled request, skip tracking
        if (error.code == ApiError.ErrorCode.CANCELED.code) return

        val properties = LinkedHashMap<String, Any?>()
        properties["api path"] = path
        properties["error code"] = error.code
        properties["dns"] = NetworkStatusHelper.getInstance().dnsInfo

        // A message that is not JSON only prints the stack trace; the event is still sent, just
        // without the status fields.
        try {
            val json = JSONObject(error.message)
            json.optJSONObject("status")?.let {
                properties["api error type"] = it.optString("type")
                properties["api error subtype"] = it.optString("subtype")
                properties["api error message"] = it.optString("message")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        dispatch({ tracker, property -> tracker.trackEvent("Error Occurred", property) }, properties)
    }
}
