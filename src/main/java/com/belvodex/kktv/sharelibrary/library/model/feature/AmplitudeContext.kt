/*
 * Reads the showed_mechanism and source strings from an optional event-context JSON object,
 * passing null when none is given.
 */
package com.belvodex.kktv.sharelibrary.library.model.feature

import app.util.JsonUtils
import org.json.JSONObject

class AmplitudeContext(obj: JSONObject? = null) {
    var showedMechanism: String = JsonUtils.getString(obj, "showed_mechanism")!!
    var source: String = JsonUtils.getString(obj, "source")!!
}
