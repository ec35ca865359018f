/*
 * Sends a "Title Detail Page Viewed" event naming where the user came from. Callers pick a
 * SourcePage and a SourceListName. trackSource merges both with title properties from the
 * ContentPropertyTracker base and dispatches the map with a TitleDetailPageViewedSender, which
 * names the event on the tracker.
 */
package app.analytics2

import analytics.AnalyticsTracker
import analytics.ContentPropertyTracker

class TitleDetailPageViewedEvent : ContentPropertyTracker<TitleDetailPageViewedEvent>() {
    enum class SourcePage(val value: String) {
        UNKNOWN(""),
        FEATURE("featured page"),
        SEARCH("search page"),
        COLLECTION("collection page"),
        TITLE_DETAIL("title detail page"),
        WATCH_HISTORY("watch history page"),
        MY_PAGE("my page"),
        TITLE_LIST("title list page");
    }

    /**
     * value is a var on each constant's single instance, so setValue changes what that constant
     * sends on every later call anywhere in the process. For example, CUSTOM starts as an empty
     * string; after CUSTOM.setValue("weekly picks"), every trackSource with CUSTOM sends "weekly
     * picks" until it is set again.
     */
    enum class SourceListName(private var value: String) {
        UNKNOWN(""),
        HEADLINE("headline"),
        HIGH_LIGHT("highlight video list"),
        VIDEO_LIST("video list"),
        SEARCH_RESULT("search result"),
        CHARTS("charts"),
        EXPIRE_SOON("expired soon"),
        RELATED_TITLE("related title"),
        MY_VIDEO("my video"),
        CONTINUE_WATCHING("continue watching"),
        CUSTOM("");

        fun setValue(value: String) {
            this.value = value
        }

        fun getValue(): String {
            return value
        }
    }

    /**
     * Title properties go in first, so the two source keys replace any clash. Each source is sent
     * as its readable value, e.g. "search result".
     */
    fun trackSource(sourcePage: SourcePage, sourceListName: SourceListName) {
        val properties = linkedMapOf<String, Any?>().apply {
            putAll(titleProperties())
            put("source page", sourcePage.value)
            put("source list name", sourceListName.getValue())
        }
        dispatch(TitleDetailPageViewedSender(), properties)
    }

    class TitleDetailPageViewedSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Title Detail Page Viewed", property)
        }
    }
}
