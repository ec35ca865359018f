/*
 * Sends a "Screen Streamed" event recording where a cast button sits. Each trackLocation call
 * builds a fresh map and adds title properties from the ContentPropertyTracker base only for the
 * player location. It then passes the map to dispatch with a ScreenStreamedSender.
 */
package app.analytics2

import analytics.AnalyticsTracker
import analytics.ContentPropertyTracker

class CastButtonEvent : ContentPropertyTracker<CastButtonEvent>() {
    enum class CastButtonLocation {
        MAIN,
        PLAYER,
        TITLE_DETAIL;
    }

    fun trackLocation(location: CastButtonLocation) {
        val properties = linkedMapOf<String, Any?>()
        if (location == CastButtonLocation.PLAYER) {
            properties.putAll(titleProperties())
        }
        // Written after the title properties, so this key wins if they share it; PLAYER, for
        // example, sends "player page".
        properties["cast button location"] = describeLocation(location)
        dispatch(ScreenStreamedSender(), properties)
    }

    private fun describeLocation(location: CastButtonLocation): String {
        return when (location) {
            CastButtonLocation.MAIN -> "main page"
            CastButtonLocation.PLAYER -> "player page"
            CastButtonLocation.TITLE_DETAIL -> "title detail page"
        }
    }

    class ScreenStreamedSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Screen Streamed", property)
        }
    }
}
