/*
 * Builds a "Top-Level Page Clicked" event entirely in its constructor and sends it on flush. The
 * init block fills the ordered map from the page, element, link, id and optional name. flush
 * passes that map to dispatch with a TopLevelPageClickedSender, with no empty check, so each flush
 * sends the same properties again.
 */
package app.analytics2

import analytics.AnalyticsTracker
import analytics.Flushable

class TopLevelPageClickEvent(
    element: PageElement,
    pageName: PageName,
    id: String? = "",
    url: String = "",
    name: String = "",
) : AnalyticsTracker(),
    Flushable {
    private val properties = linkedMapOf<String, Any?>()

    init {
        properties["page"] = pageName.getValue()
        properties["page element"] = element.getValue()
        // The link and id keys are always present, even as default empty strings or a null id;
        // only the name key is left out when the name is empty.
        properties["element leads to link"] = url
        properties["element leads to id"] = id
        if (name.isNotEmpty()) {
            properties["element name in zh"] = name
        }
    }

    override fun flush() {
        dispatch(TopLevelPageClickedSender(), properties)
    }

    /**
     * Three constants send the same "download list" text, so the tracked value alone does not show
     * which one was used.
     */
    enum class PageElement(private val value: String) {
        GENRE("genre"),
        MY_VIDEO_DOWNLOAD("download list"),
        TITLE("title"),
        UPGRADE("upgrade"),
        SPLASH_DOWNLOAD("download list"),
        NO_CONNECTION_DOWNLOAD("download list"),
        TITLE_LIST("title list"),
        CONTINUE_WATCHING("continue watching");

        fun getValue(): String {
            return value
        }
    }

    enum class PageName(private val value: String) {
        GENRE("browse"),
        MY_VIDEO_DOWNLOAD("my video"),
        TITLE("my video"),
        UPGRADE("setting"),
        SPLASH_DOWNLOAD("splash"),
        NO_CONNECTION_DOWNLOAD("no connection"),
        FEATURED("featured");

        fun getValue(): String {
            return value
        }
    }

    class TopLevelPageClickedSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Top-Level Page Clicked", property)
        }
    }
}
