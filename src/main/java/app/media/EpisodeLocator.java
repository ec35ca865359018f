package app.media;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import java.util.ArrayList;

/**
 * Finds where an episode stands in a title: the index of its serial in title.serials and its index
 * in that serial's episodes, matched by episode id. Both indices are -1 when the title, the episode
 * or the match is missing.
 */
public class EpisodeLocator {
    private final Title title;
    private final Episode episode;
    private int serialIndex = -1;
    private int episodeIndex = -1;

    public EpisodeLocator(Title title, Episode episode) {
        this.title = title;
        this.episode = episode;
        locate();
    }

    /**
     * Searches the serials in order; the first episode with the same id wins. Returns isFound().
     */
    public boolean locate() {
        serialIndex = -1;
        episodeIndex = -1;
        if (title == null || episode == null || title.serials == null) {
            return false;
        }
        for (int s = 0; s < title.serials.size(); s++) {
            ArrayList<Episode> episodes = title.serials.get(s).episodes;
            for (int e = 0; episodes != null && e < episodes.size(); e++) {
                if (episode.id.equals(episodes.get(e).id)) {
                    serialIndex = s;
                    episodeIndex = e;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFound() {
        return serialIndex >= 0 && episodeIndex >= 0;
    }

    public boolean isValid() {
        return isFound();
    }

    public boolean hasSerial() {
        return serialIndex >= 0;
    }

    public int serialIndex() {
        return serialIndex;
    }

    public int getSerialIndex() {
        return serialIndex;
    }

    public int seriesIndex() {
        return serialIndex;
    }

    public int getSeason() {
        return serialIndex;
    }

    public int episodeIndex() {
        return episodeIndex;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    /**
     * The episodes of the serial the episode is in; empty when it is not found.
     */
    public ArrayList<Episode> getEpisodes() {
        return isFound() ? title.serials.get(serialIndex).episodes : new ArrayList<Episode>();
    }

    /**
     * The episode's position in getEpisodes(); 0 (the top of the list) when it is not found.
     */
    public int getPosition() {
        return isFound() ? episodeIndex : 0;
    }

    /**
     * The episode list is worth showing only for an episode that stands in the title's serials.
     */
    public boolean shouldShow() {
        return isFound();
    }
}
