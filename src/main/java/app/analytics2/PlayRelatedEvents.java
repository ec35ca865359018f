/*
 * Sends three events with fixed names and no properties, for clicks on, closing and viewing of the
 * player's related titles list. The class keeps no state, so these calls can come in any order.
 */
package app.analytics2;

import analytics.AnalyticsTracker;

import java.util.LinkedHashMap;

public class PlayRelatedEvents extends AnalyticsTracker {
    /**
     * Dispatches with an empty map, so the event carries only its name.
     */
    public void playRelatedTitlesClicked() {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Play Related Titles Clicked", properties);
            }
        }, properties);
    }

    /**
     * Like the click event, this one sends an empty property map under its own event name.
     */
    public void playRelatedTitlesClosed() {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Play Related Titles Closed", properties);
            }
        }, properties);
    }

    /**
     * The name begins with "Player" rather than "Play", unlike the two methods above; event names
     * are compared as exact strings.
     */
    public void playerRelatedTitlesViewed() {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Player Related Titles Viewed", properties);
            }
        }, properties);
    }
}
