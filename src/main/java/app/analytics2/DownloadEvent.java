/*
 * Sends a "Title Download Selected" event with the title id, the selected episode ids and how many
 * were selected.
 */
package app.analytics2;

import com.belvodex.kktv.sharelibrary.library.model.Title;

import analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DownloadEvent extends AnalyticsTracker {
    public void trackDownloadSelected(Title title, ArrayList<String> episodes) {
        LinkedHashMap<String,Object> properties = new LinkedHashMap();
        properties.put("title id", title.getId());
        properties.put("episode ids", episodes);
        // Equal to the list size, so three episode ids give 3; title and episodes must both be
        // non-null, because both are dereferenced here.
        properties.put("selected number", episodes.size());
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Title Download Selected", properties);
            }
        }, properties);
    }
}
