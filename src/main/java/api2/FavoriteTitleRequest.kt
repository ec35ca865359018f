/*
 * Base for the favorite-title calls, which puts the title ID in the authorized URL path and
 * ignores responses.
 */
package api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import org.json.JSONObject

abstract class FavoriteTitleRequest(method: HttpMethod, titleId: String) : AuthorizedRequest(method, "${ApiRequest.getBaseUrl()}v3/users/me/favorite_titles/$titleId") {

    override fun parseData(dataObject: JSONObject) {
    }
}
