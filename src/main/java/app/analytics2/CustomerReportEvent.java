/*
 * Sends a "Customer Report Clicked" event that records which screen the report button was on, and
 * optionally which title it concerned.
 */
package app.analytics2;

import com.belvodex.kktv.sharelibrary.library.model.Title;

import analytics.AnalyticsTracker;

import java.util.LinkedHashMap;

public class CustomerReportEvent extends AnalyticsTracker {
    public enum ReportLocation {
        DETAIL,
        SETTING,
        PLAYER,
        MULTI_SUBSCRIPTION,
        FAMILYBIND_FAILED
    }

    /**
     * Maps each location to the label that is sent. FAMILYBIND_FAILED sends its own constant name,
     * and a null location throws NullPointerException from the switch.
     */
    private String locationLabel(ReportLocation location) {
        switch (location) {
            case DETAIL: return "title detail page";
            case SETTING: return "setting";
            case PLAYER: return "player";
            case MULTI_SUBSCRIPTION: return "multiple subscription warning";
            case FAMILYBIND_FAILED: return "FAMILYBIND_FAILED";
            default: return "";
        }
    }

    /**
     * Sends no title fields, because the title passed on is null.
     */
    public void trackReport(ReportLocation location) {
        trackReportForTitle(location, null);
    }

    /**
     * The properties are filled inside the callback, on the map that the callback receives, rather
     * than before dispatch. The title id and name are added only when title is non-null.
     */
    public void trackReportForTitle(final ReportLocation location, final Title title) {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                properties.put("cs button location", locationLabel(location));
                if (title != null) {
                    properties.put("title id", title.getId());
                    properties.put("title name in zh", title.getName());
                }
                tracker.trackEvent("Customer Report Clicked", properties);
            }
        }, properties);
    }
}
