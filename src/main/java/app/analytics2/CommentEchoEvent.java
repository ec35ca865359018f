/*
 * Sends a "Short Comment Echoed" event that carries the inherited title properties, plus the
 * comment text and its echo count.
 */
package app.analytics2;

import analytics.ContentPropertyTracker;

import java.util.LinkedHashMap;

public class CommentEchoEvent extends ContentPropertyTracker {
    public CommentEchoEvent commentEchoed(String comment, int count) {
        LinkedHashMap<String,Object> properties = new LinkedHashMap();
        // Title properties go in first, so the two comment keys overwrite any title property that
        // has the same name.
        properties.putAll(titleProperties());
        properties.put("comment content", comment);
        properties.put("comment echoed count", count);
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Short Comment Echoed", properties);
            }
        }, properties);
        return this;
    }
}
