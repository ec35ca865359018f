/*
 * Collects properties for a "Call-To-Signing Clicked" event and sends them when flushed. A caller
 * chains withButtonPosition to fill the shared map, then calls flush. flush hands the map to the
 * inherited dispatch together with a CallToSigningSender, and that sender names the event on the
 * tracker it receives. The map lives as long as the instance and flush does not clear it, so
 * flushing again resends the same properties.
 */
package app.analytics2

import analytics.AnalyticsTracker
import analytics.Flushable

class CallToSigningEvent : AnalyticsTracker(), Flushable {
    /**
     * Insertion-ordered, so keys reach the tracker in the order they were set; an empty map makes
     * flush send nothing.
     */
    private val properties = linkedMapOf<String, Any?>()

    override fun flush() {
        if (properties.isEmpty()) {
            return
        }
        dispatch(CallToSigningSender(), properties)
    }

    fun withButtonPosition(location: CallToSigningButton): CallToSigningEvent {
        // The check reads the constant's name, which is never empty, so every constant writes its
        // value and UNKNOWN stores an empty string; a second call replaces the earlier value.
        if (location.name.isNotEmpty()) {
            properties["button position"] = location.value
        }
        return this
    }

    enum class CallToSigningButton(val value: String) {
        UNKNOWN(""),
        SETTING("setting tab"),
        CAST("cast to bigscreen"),
        DETAIL_DOWNLOAD("title detail page, download title"),
        EPISODE_DOWNLOAD("title detail page, episode list, download title"),
        DETAIL_RATE_TITLE("title detail page, rate title"),
        DETAIL_SAVE_TITLE("title detail page, save title"),
        DETAIL_PLAY_BUTTON("title detail page, play title button"),
        DETAIL_ECHO_COMMENT("title detail page, echo comment button"),
        DETAIL_MORE_COMMENTS("title detail page, more comments button"),
        DETAIL_CREATE_COMMENT("title detail page, create comment button"),
        EPISODE_PLAYBACK("title detail page, episode list, play title button"),
        SVOD_TIP("player, svod, top-left"),
        PLAY_NOT_AVOD("player, avod, free episode end"),
        GUEST_WATCH_HISTORY_TIP("title detail page, watch history dialog"),
        TAB_MY_VIDEO("my tab, my video"),
        AVOD_REMOVE_AD("player, avod, remove ad"),
        AVOD_CAST("player, avod, cast"),
        ALERT_EVENT("player, alert event"),
        IMPROPER_LOGOUT_HANDLING("improper logout handling"),
        DOWNLOAD_LIST("download list"),
        WATCH_HISTORY("watch history"),
        UPGRADE_BUTTON_CLICKED("upgrade button clicked"),
        EXPIRE_SOON("expired soon"),
        LEARNING_BUTTON("learning button"),
        FAMILY_BIND("family bind");
    }

    class CallToSigningSender internal constructor() : AnalyticsTracker.Action2 {
        override fun track(
            tracker: app.analytics.AnalyticsTracker,
            property: LinkedHashMap<String, Any?>,
        ) {
            tracker.trackEvent("Call-To-Signing Clicked", property)
        }
    }
}
