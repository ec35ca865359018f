/*
 * Builds the display title for an episode from its title's type. Films and unknown types show the
 * bare title name. Series fill a three-slot format with the title, serial and episode names.
 * Mini-series and extras fill a two-slot format. Format strings come from the given Context.
 */
package app.favorite;

import android.content.Context;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import app.base.AppStrings;
import app.media.EpisodeLocator;

public class EpisodeTitleFormatter {

    /**
     * @return display title for the episode according to the title type
     */
    public String formatTitle(Context context, Title title, Episode episode) {
        switch (title.getType()) {
            case FILM:
                return title.getName();
            case SERIALS:
                EpisodeLocator episodeLocator = new EpisodeLocator(title, episode);
                // When hasSerial is true, getSerialIndex is used directly with title.serials.get,
                // so it must lie within that list's bounds.
                if (episodeLocator.hasSerial()) {
                    return String.format(
                            context.getString(AppStrings.titleSerialEpisodeFormat),
                            title.getName(),
                            title.serials.get(episodeLocator.getSerialIndex()).name,
                            episode.name
                    );
                } else {
                    // With no located serial, the same three-slot format gets an empty serial
                    // name, which keeps the argument order title, serial, episode.
                    return String.format(
                            context.getString(AppStrings.titleSerialEpisodeFormat),
                            title.getName(),
                            "",
                            episode.name
                    );
                }

            // MINI_SERIALS falls through to EXTRA, so both omit the serial name.
            case MINI_SERIALS:
            case EXTRA:
                return String.format(
                        context.getString(AppStrings.titleEpisodeFormat),
                        title.getName(),
                        episode.name
                );
            default:
                return title.getName();
        }
    }

}
