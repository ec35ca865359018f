/*
 * Sends an authorized POST with the user's rating for one title as JSON, and ignores the response.
 */
package api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONException
import org.json.JSONObject

class TitleRatingRequest(
    titleID: String,
    rating: Float,
) : AuthorizedRequest(
    HttpMethod.POST,
    "${ApiRequest.getBaseUrl()}v3/users/me/title_rating"
) {

    init {
        // If building the JSON fails, the exception is only printed and this block sets no body.
        try {
            val jsonBody: JSONObject = JSONObject()
                .put("title_id", titleID)
                .put("rating", rating)
            setBody(jsonBody.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun parseData(dataObject: JSONObject) {
    }
}
