/*
 * Reports analytics for a rating prompt. Each track method turns the title, timing and button
 * enums into their type strings, puts them in an ordered map and passes that map, with a new
 * action object, to the inherited dispatch. When given the tracker, each action class sends the
 * map under its fixed event name.
 */
package app.features

import analytics.AnalyticsTracker
import app.analytics.AnalyticsTracker as EventTracker

class RatingEvents : AnalyticsTracker() {

    enum class RatingTitle(
        val type: String
    ) {
        UNKNOWN(""),
        SATISFIED("satisfied"),
        THANK_YOU("thank you"),
        HELP("help");

        companion object
    }
    enum class RatingTiming(
        val type: String
    ) {
        UNKNOWN(""),
        COMPLETED("completed"),
        HIGH_RATED("high rated"),
        /**
         * The type string here is "3 episodes", and fromType must match it exactly.
         */
        THREE_EPISODE("3 episodes");

        companion object {
            /**
             * Maps a stored or received type string back to its timing. An unmatched string, such
             * as "4 episodes", gives UNKNOWN rather than failing.
             */
            fun fromType(type: String): RatingTiming = values()
                .firstOrNull { it.type == type } ?: UNKNOWN
        }
    }
    enum class RatingButton(
        val type: String
    ) {
        UNKNOWN(""),
        DISSATISFIED("dissatisfied"),
        GREAT("great"),
        RATING("rating"),
        FAQ("faq"),
        CS("cs"),
        CLOSE("close");

        companion object
    }

    fun trackClicked(title: RatingTitle, timing: RatingTiming, button: RatingButton) {
        val action = RatingClickedAction()
        dispatch(action, linkedMapOf<String, Any?>(
            "title" to title.type,
            "timing" to timing.type,
            "button" to button.type
        ))
    }

    fun trackViewed(title: RatingTitle, timing: RatingTiming) {
        val action = RatingViewedAction()
        dispatch(action, linkedMapOf<String, Any?>(
            "title" to title.type,
            "timing" to timing.type
        ))
    }

    class RatingClickedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Dialogue Clicked", property)
        }
    }

    class RatingViewedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Dialogue Viewed", property)
        }
    }

}
