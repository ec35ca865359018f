/*
 * Sends a "Share Button Clicked" event for a share action. trackShare fills a fresh ordered map
 * with the readable location, then the title properties from the ContentPropertyTracker base, then
 * the share target. The private track passes that map to dispatch with a ShareButtonSender.
 */
package app.analytics2

import analytics.ContentPropertyTracker
import analytics.AnalyticsTracker

class ShareButtonEvent : ContentPropertyTracker<ShareButtonEvent>() {
    enum class ShareLocation {
        TITLE_DETAIL,
        TITLE_LIST;
    }

    enum class ShareTarget {
        FB_STORIES,
        IG_STORIES,
        OTHERS;
    }

    fun trackShare(location: ShareLocation, type: ShareTarget) {
        val properties = linkedMapOf<String, Any?>()
        properties["share button location"] = describeShareLocation(location)
        // These are added after the location key, so a title property with the same key would
        // replace it.
        properties.putAll(titleProperties())
        // OTHERS, and any constant added later, maps to "Others".
        properties["share target"] = when (type) {
            ShareTarget.FB_STORIES -> "FB Stories"
            ShareTarget.IG_STORIES -> "IG Stories"
            else -> "Others"
        }
        track(properties)
    }

    private fun describeShareLocation(location: ShareLocation): String {
        return when (location) {
            ShareLocation.TITLE_DETAIL -> "title detail page"
            ShareLocation.TITLE_LIST -> "title list"
            else -> ""
        }
    }

    private fun track(props: LinkedHashMap<String, Any?>) {
        dispatch(ShareButtonSender(), props)
    }

    class ShareButtonSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Share Button Clicked", property)
        }
    }
}
