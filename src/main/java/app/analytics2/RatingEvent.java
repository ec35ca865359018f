/*
 * Sends a "Title Rated" event whose properties are the inherited title properties plus the numeric
 * rating.
 */
package app.analytics2;

import analytics.ContentPropertyTracker;

import java.util.LinkedHashMap;

public class RatingEvent extends ContentPropertyTracker<RatingEvent> {

    public void rateTitle(final int ratingValue) {
        // The map returned by titleProperties is changed in place by the next line and then handed
        // to dispatch.
        final LinkedHashMap<String,Object> properties = titleProperties();
        properties.put("rating", ratingValue);
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Title Rated", properties);
            }
        }, properties);
    }
}
