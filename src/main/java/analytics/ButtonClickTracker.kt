/*
 * Records button-click events naming the page this tracker was built for and the clicked action,
 * on top of the title properties. Actions can be tracked directly or posted from anywhere through
 * the companion post method; a registered tracker receives them from the event bus and forwards
 * them to trackButtonClicked. register and unregister must be called in pairs, since both use the
 * same listener instance.
 */
package analytics

import eventbus.EventBus

class ButtonClickTracker(val page: Page): ContentPropertyTracker<ButtonClickTracker>() {
    enum class Page {
        player,
        title_detail,
        my_favorite_list,
        continue_watch_list,
        offline_list,
        my_tab,
        full_screen_ads,
    }

    enum class ButtonAction {
        osd_tips_to_sign_up,
        pause_to_sign_up,
        vip_episode_to_sign_up,
        remote_cast_to_sign_up,
        language_learning_to_sign_up,
        major_subtitle_to_sign_up,
        minor_subtitle_to_sign_up,
        dual_audio_to_sign_up,
        video_quality_to_sign_up,
        playback_rate_to_sign_up,
        free_episode_end_to_sign_up,
        leave_player_to_sign_up,
        add_favorite_to_sign_up,
        new_comment_to_sign_up,
        echo_comment_to_sign_up,
        more_comment_to_sign_up,
        title_rating_to_sign_up,
        download_to_sign_up,
        continue_tips_to_sign_up,
        remove_ad_to_sign_up,
        continue_tips_to_upgrade,
        empty_tips_to_sign_up,
        empty_tips_to_upgrade,
        osd_tips_to_upgrade,
        pause_to_upgrade,
        vip_episode_to_upgrade,
        remote_cast_to_upgrade,
        language_learning_to_upgrade,
        minor_subtitle_to_upgrade,
        dual_audio_to_upgrade,
        download_to_upgrade,
        video_quality_to_upgrade,
        free_episode_end_to_upgrade,
        remove_ad_to_upgrade,
        upgrade_button_to_upgrade,
    }

    /**
     * Held in a field so unregister passes the exact object register subscribed; the companion
     * handler ignores any posted object that is not a ButtonAction.
     */
    private val listener = EventBus.EventListener { o -> handleAction(this, o) }

    fun trackButtonClicked(action: ButtonAction) {
        // Page and action are written into the property map inside the dispatch callback, using
        // the enum constant names as values.
        dispatch({ tracker, property ->
            property["page"] = page.name
            property["action"] = action.name
            tracker.trackEvent("Button Clicked", property)
        }, titleProperties())
    }

    fun register() {
        EventBus.getInstance().subscribe(ButtonAction::class.java, listener)
    }

    fun unregister() {
        EventBus.getInstance().unsubscribe(ButtonAction::class.java, listener)
    }

    companion object {
        fun post(action: ButtonAction) {
            EventBus.getInstance().post(action)
        }

        private fun handleAction(tracker: ButtonClickTracker, o: Any?) {
            if (o is ButtonAction) {
                tracker.trackButtonClicked(o)
            }
        }
    }
}
