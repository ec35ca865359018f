/*
 * Models one feature section built from a JSON object: it copies the id, title, more-action URI,
 * background styling and event context, then maps the raw type string onto the Type enum. The
 * no-arg constructor leaves every field at its default, with type UNKNOWN and an empty content
 * object.
 */
package com.belvodex.kktv.sharelibrary.library.model.feature

import app.util.JsonUtils
import org.json.JSONObject

class Feature() {
    var id: String = ""
    var name: String = ""
    var backgroundImageUrl: String = ""
    var backgroundFillerColor: String = ""
    @JvmField
    var type: Type = Type.UNKNOWN

    var moreActionUri: String = ""

    @JvmField
    var content: Any = Any()

    var amplitudeContext: AmplitudeContext = AmplitudeContext()

    var typeName: String = ""
        private set

    constructor(obj: JSONObject) : this() {
        id = JsonUtils.getString(obj, "id")
        name = JsonUtils.getString(obj, "title")
        typeName = JsonUtils.getString(obj, "type")
        moreActionUri = JsonUtils.getString(obj, "more_action_uri")
        backgroundImageUrl = JsonUtils.getString(obj, "background_image_url")
        backgroundFillerColor = JsonUtils.getString(obj, "background_filler_color")
        amplitudeContext = AmplitudeContext(obj.optJSONObject("amplitude_event_context"))

        // Some types take two API strings, and "api.list.big_view" maps to COVER_GROUP, not
        // BIG_VIEW. Any unlisted string, such as "api.list.chart", gives UNKNOWN.
        type = when (typeName) {
            "api.list.cover_view", "api.list.big_view" -> Type.COVER_GROUP
            "api.list.watch_history" -> Type.HISTORY_GROUP
            "api.list.highlight_view" -> Type.HIGHLIGHT_GROUP
            "api.list.card_view" -> Type.CARD_VIEW
            "api.headline.link", "api.headline.title" -> Type.HEAD_LINE
            else -> Type.UNKNOWN
        }
    }

    enum class Type {
        UNKNOWN,
        HEAD_LINE,
        HISTORY_GROUP,
        COVER_GROUP,
        BIG_VIEW,
        HIGHLIGHT_GROUP,
        CARD_VIEW,
        GENRE,
        CHART,
    }

}
