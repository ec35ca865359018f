/*
 * Collects related-title properties in a field through chained with* calls, then sends them all as
 * "Related Titles Clicked" when trackClick is called. withTitle sets the inherited title before it
 * copies titleProperties into the same map. The map is never cleared, so a later click resends
 * earlier values unless they are overwritten.
 */
package app.analytics2;

import com.belvodex.kktv.sharelibrary.library.model.Title;

import analytics.ClickTrackable;
import analytics.ContentPropertyTracker;

import java.util.LinkedHashMap;

public class RelatedTitleEvent extends ContentPropertyTracker<RelatedTitleEvent> implements ClickTrackable {
    public enum RelatedTitleSource {
        UNKNOWN("unknown"), TITLE_DETAIL("title detail page"), PLAYER("player");
        private String name;

        RelatedTitleSource(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Shared by every with* call and by trackClick; any key that is set twice keeps its last
     * value.
     */
    private LinkedHashMap<String,Object> params = new LinkedHashMap<>();

    @Override
    public void trackClick() {
        dispatch(new Action2() {
            @Override
            public void track(app.analytics.AnalyticsTracker tracker, LinkedHashMap properties) {
                tracker.trackEvent("Related Titles Clicked", params);
            }
        }, params);
    }

    public RelatedTitleEvent withRelatedTitle(Title title) {
        params.put("related title id", title.getId());
        params.put("related title name in zh", title.getName());
        return this;
    }

    public RelatedTitleEvent withPosition(RelatedTitleSource source) {
        params.put("displayed position", source.getName());
        return this;
    }

    /**
     * setTitle has to run first, or titleProperties would not reflect this title.
     */
    public RelatedTitleEvent withTitle(Title title) {
        setTitle(title);
        params.putAll(titleProperties());
        return this;
    }
}
