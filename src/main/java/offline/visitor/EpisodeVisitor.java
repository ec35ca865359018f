package offline.visitor;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import java.util.Map;

/**
 * Walks the episodes of stored titles in order: title, serial, episode.
 */
public abstract class EpisodeVisitor {
    public abstract boolean matches(Title title, Serial serial, Episode episode);

    public abstract void visit(Title title, Serial serial, Episode episode);

    /**
     * Visits every matching episode.
     */
    public void visitAll(Map<String, Title> titles) {
        for (Title title : titles.values()) {
            for (Serial serial : title.serials) {
                for (Episode episode : serial.episodes) {
                    if (matches(title, serial, episode)) {
                        visit(title, serial, episode);
                    }
                }
            }
        }
    }

    /**
     * The first matching episode, or an empty Episode (empty id) when none matches.
     */
    public Episode findEpisode(Map<String, Title> titles) {
        for (Title title : titles.values()) {
            for (Serial serial : title.serials) {
                for (Episode episode : serial.episodes) {
                    if (matches(title, serial, episode)) {
                        return episode;
                    }
                }
            }
        }
        return new Episode();
    }

    /**
     * The title of the first matching episode, or an empty Title when none matches.
     */
    public Title findTitle(Map<String, Title> titles) {
        for (Title title : titles.values()) {
            for (Serial serial : title.serials) {
                for (Episode episode : serial.episodes) {
                    if (matches(title, serial, episode)) {
                        return title;
                    }
                }
            }
        }
        return new Title();
    }
}
