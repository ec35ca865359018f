/*
 * Reports analytics for a dialogue. Each track method builds an ordered property map from the
 * enums' type strings and passes it, with a fresh action object, to the inherited dispatch. When
 * handed the tracker and that map, each action class sends it under its fixed event name, Dialogue
 * Clicked or Dialogue Viewed.
 */
package app.features

import analytics.AnalyticsTracker
import app.analytics.AnalyticsTracker as EventTracker

class DialogueEvents : AnalyticsTracker() {

    enum class DialogueTitle(
        val type: String
    ) {
        /**
         * UNKNOWN sends an empty string as its type, so a title that can't be told apart still
         * fills the title property.
         */
        UNKNOWN(""),
        WATCH_ACCESS("watching access"),
        PERSONALIZE("personalize"),
        HIGH_QUALITY_EXPERIENCE("high quality experience");

        companion object
    }
    enum class DialogueTiming(
        val type: String
    ) {
        UNKNOWN(""),
        PAUSE("pause"),
        LEAVE("leave");

        companion object
    }
    enum class DialogueButton(
        val type: String
    ) {
        UNKNOWN(""),
        CONTINUE_WATCH("continue watch"),
        REGISTER("register"),
        LEAVE_PLAYER("leave player");

        companion object
    }

    /**
     * Keys go in title, timing, button order, and the linked map keeps that order for whatever
     * reads the properties.
     */
    fun trackClicked(title: DialogueTitle, timing: DialogueTiming, button: DialogueButton) {
        val action = DialogueClickedAction()
        dispatch(action, linkedMapOf<String, Any?>(
            "title" to title.type,
            "timing" to timing.type,
            "button" to button.type
        ))
    }

    fun trackViewed(title: DialogueTitle, timing: DialogueTiming) {
        val action = DialogueViewedAction()
        dispatch(action, linkedMapOf<String, Any?>(
            "title" to title.type,
            "timing" to timing.type
        ))
    }

    class DialogueClickedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Dialogue Clicked", property)
        }
    }

    class DialogueViewedAction : AnalyticsTracker.Action2 {
        override fun track(tracker: EventTracker, property: LinkedHashMap<String, Any?>) {
            tracker.trackEvent("Dialogue Viewed", property)
        }
    }

}
