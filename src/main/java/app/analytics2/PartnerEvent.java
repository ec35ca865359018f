/*
 * Sends a "Partner Link Clicked" event with the partner's name and the link, campaign and content
 * strings it was given.
 */
package app.analytics2;

import analytics.AnalyticsTracker;

import java.util.LinkedHashMap;

public class PartnerEvent extends AnalyticsTracker {
    public enum Partner {
        BRIVALOR
    }

    /**
     * BRIVALOR maps to its own name. Any other value gives an empty string, and a null partner
     * throws NullPointerException.
     */
    private String partnerName(Partner partner) {
        switch (partner) {
            case BRIVALOR: return "BRIVALOR";
            default: return "";
        }
    }

    /**
     * link, campaign and content are stored as given; null values are allowed in the
     * LinkedHashMap.
     */
    public void trackPartnerLink(Partner partner, String link, String campaign, String content) {
        LinkedHashMap<String,Object> properties = new LinkedHashMap<>();
        properties.put("partner name", partnerName(partner));
        properties.put("partner link", link);
        properties.put("campaign", campaign);
        properties.put("content", content);
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Partner Link Clicked", properties);
            }
        }, properties);
    }
}
