/*
 * Reads the object under the status key of a JSON body into type, subtype, message and info; a
 * null json or missing status leaves the strings empty and info null.
 */
package api

import app.util.JsonUtils
import org.json.JSONObject

class ApiStatus(json: JSONObject? = null) {
    var type: String = ""
        private set
    var subtype: String = ""
        private set
    var message: String = ""
        private set
    private var info: JSONObject? = null

    init {
        json?.optJSONObject("status")?.apply {
            type = JsonUtils.getString(this, "type")
            subtype = JsonUtils.getString(this, "subtype")
            message = JsonUtils.getString(this, "message")
            info = optJSONObject("info")
        }
    }
}
