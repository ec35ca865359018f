/*
 * Produces the latest-update text for a title. A non-empty update string from the title is
 * returned as it is. Text is built here only when that string is empty and the title is a full
 * Title with at least one serial. For films it comes from the first episode's running time; for
 * series, from the last serial. Format strings come from the StringProvider singleton.
 */
package app.favorite;

import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact;

import app.base.AppStrings;
import resource.StringProvider;

public class LatestUpdateFormatter {
    private TitleCompact title;

    public LatestUpdateFormatter(TitleCompact title) {
        this.title = title;
    }

    public String getLatestText() {
        // All three conditions must hold. Otherwise the stored update info is returned, even when
        // empty, including for a TitleCompact that is not a Title.
        if (title.getLatestUpdateInfo().isEmpty() && (title instanceof Title) && !((Title) title).serials.isEmpty()) {
            // The last entry of serials counts as the latest; the outer check guarantees the list
            // has one.
            Serial latestSerial = ((Title) title).serials.get(((Title) title).serials.size() - 1);
            switch (title.getType()) {
                case FILM:
                    Title titleFilm = (Title) title;
                    if (!titleFilm.serials.isEmpty() && !titleFilm.serials.get(0).episodes.isEmpty()) {
                        // Duration is divided as milliseconds and rounded up, so 5,430,000 gives
                        // 90.5, shown as 91 minutes.
                        long minutes = (long) Math.ceil(titleFilm.serials.get(0).episodes.get(0).duration / 60000d);
                        return String.format(StringProvider.getInstance().getString(AppStrings.filmDurationFormat), String.valueOf(minutes));
                    } else {
                        return "";
                    }
                case MINI_SERIALS:
                    if (title.isEnd()) {
                        return String.format(StringProvider.getInstance().getString(AppStrings.miniSeriesEndedFormat), String.valueOf(latestSerial.episodes.size()));
                    } else {
                        return String.format(StringProvider.getInstance().getString(AppStrings.miniSeriesOngoingFormat), String.valueOf(latestSerial.episodes.size()));
                    }
                case SERIALS:
                    if (title.isEnd()) {
                        // The last element's lastIndexOf plus one equals the number of loaded
                        // serials. With 3 loaded and a total count of 5 the text shows 5; with a
                        // total of 0 it shows 3.
                        return String.format(StringProvider.getInstance().getString(AppStrings.seriesEndedFormat), String.valueOf(Math.max(
                                ((Title) title).serials.lastIndexOf(latestSerial) + 1,
                                title.getTotalSerialsCount()
                        )));
                    } else {
                        return String.format(StringProvider.getInstance().getString(AppStrings.seriesOngoingFormat), latestSerial.name, String.valueOf(latestSerial.episodes.size()));
                    }
                default:
                    return "";
            }
        } else {
            return title.getLatestUpdateInfo();
        }
    }
}
