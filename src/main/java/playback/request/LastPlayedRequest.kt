/*
 * Sends a PUT to the user's last-played record for one title. The title id is in the URL path, and
 * the episode, position, completion flag and update time go in a JSON body.
 */
package playback.request

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

class LastPlayedRequest(
    titleId: String,
    episodeID: String,
    lastPlayedOffset: Long,
    isComplete: Boolean,
    updatedAt: Long
) : AuthorizedRequest(
    HttpMethod.PUT,
    ApiRequest.getBaseUrl() + "v3/users/me/last_played/" + titleId
) {
    init {
        try {
            val jsonBody = JSONObject()
            jsonBody.put("episode_id", episodeID)
            // Long division truncates when converting, e.g. 125500 becomes 125; updatedAt is
            // converted the same way.
            jsonBody.put("last_played_offset", lastPlayedOffset / 1000)
            jsonBody.put("is_complete", isComplete)
            jsonBody.put("updated_at", updatedAt / 1000)
            setBody(jsonBody.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The response content is ignored.
     */
    override fun parseData(dataObject: JSONObject) {

    }
}
