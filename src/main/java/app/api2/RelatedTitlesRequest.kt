/*
 * Sends an authorized GET for a title's related_titles list; parseData swaps in a new list of
 * Title objects built from the response's "titles" array by JsonUtils.
 */
package app.api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import app.util.JsonUtils
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject

class RelatedTitlesRequest(titleID: String) : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/titles/" + titleID + "/related_titles")
{
    /**
     * Starts empty, so a read before parsing yields no titles.
     */
    var titles: ArrayList<Title> = ArrayList()
        private set

    override fun parseData(dataObject: JSONObject) {
        titles = JsonUtils.getList(dataObject, "titles", Title::class.java)
    }
}
