/*
 * Fetches the v3 ads list with an authorized GET and turns each element of the response's "ads"
 * array into an Ad with Gson.
 */
package app.api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import com.google.gson.Gson
import com.belvodex.kktv.sharelibrary.library.model.Ad
import org.json.JSONArray
import org.json.JSONObject

class AdsRequest : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/ads") {
    val ads = mutableListOf<Ad>()

    override fun parseData(dataObject: JSONObject?) {
        // Clearing first makes a repeated parse replace the list rather than append; a null body
        // or absent "ads" array leaves it empty.
        ads.clear()
        if (dataObject != null) {
            val adArray = dataObject.optJSONArray("ads")
            adArray?.forEachJson {
                ads.add(Gson().fromJson(it, Ad::class.java))
            }
        }
    }

    private fun JSONArray.forEachJson(action: (json: String) -> Unit) {
        for (i in 0 until length()) {
            action(get(i).toString())
        }
    }
}
