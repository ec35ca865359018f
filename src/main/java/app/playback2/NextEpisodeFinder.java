/*
 * Finds the episode that follows a given one in a title, walking serials in list order. The result
 * is the next episode in the same serial, otherwise the first episode of the next serial,
 * otherwise null. EpisodeLocator supplies the current serial and episode indexes that every helper
 * reads.
 */
package app.playback2;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import app.media.EpisodeLocator;

public class NextEpisodeFinder {

    private Episode currentEpisode;
    private Title title;

    public NextEpisodeFinder(Title title, Episode currentEpisode) {
        this.title = title;
        this.currentEpisode = currentEpisode;
    }

    private Serial getSerial(EpisodeLocator locator) {
        return title.serials.get(locator.getSerialIndex());
    }

    /**
     * Takes the current position and returns the first episode of the following serial; an empty
     * following serial gives null instead of searching further serials.
     */
    private Episode getFirstEpisode(EpisodeLocator locator) {
        Serial nextSerial = getSerialAfter(locator);
        if (nextSerial.episodes.isEmpty()) {
            return null;
        }
        return nextSerial.episodes.get(0);
    }

    private Episode getEpisodeAfter(EpisodeLocator locator) {
        // Callers must first rule out the last episode, or index + 1 falls outside the list.
        return getSerial(locator).episodes.get(locator.getEpisodeIndex() + 1);
    }

    private Serial getSerialAfter(EpisodeLocator locator) {
        return title.serials.get(locator.getSerialIndex() + 1);
    }

    private boolean isLastEpisode(EpisodeLocator locator) {
        int serialCount = getSerial(locator).episodes.size();
        // For example, episode index 2 in a serial of 3 episodes is the last.
        return (locator.getEpisodeIndex() + 1) == serialCount;
    }

    private boolean isLastSerial(EpisodeLocator locator) {
        int titleSerialCount = title.serials.size();
        // For example, serial index 1 in a title with 2 serials is the last.
        return (locator.getSerialIndex() + 1) == titleSerialCount;
    }

    public Episode findNextEpisode() {
        EpisodeLocator currentEpisodeLoc = new EpisodeLocator(title, currentEpisode);
        if (currentEpisodeLoc.isFound()) {
            if (isLastEpisode(currentEpisodeLoc)) {
                if (isLastSerial(currentEpisodeLoc)) {
                    return null;
                } else {
                    // first episode in next serial
                    return getFirstEpisode(currentEpisodeLoc);
                }
            }
            // next episode in current serial
            return getEpisodeAfter(currentEpisodeLoc);
        }
        // A current episode that the locator cannot find in the title also gives null.
        return null;
    }
}
