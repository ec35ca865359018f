/*
 * Sends an authorized GET for one title by id and builds a Title from the whole response object,
 * replacing the empty placeholder.
 */
package app.api2

import api.HttpMethod
import app.api.ApiRequest
import app.api.AuthorizedRequest
import com.belvodex.kktv.sharelibrary.library.model.Title
import org.json.JSONObject

class TitleRequest(private val id: String) : AuthorizedRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/titles/" + id){
    var title: Title = Title()
        private set
    override fun parseData(dataObject: JSONObject) {
        title = Title(dataObject)
    }
}
