package track;

import app.model.AdaptationSet;
import app.model.Representation;

/**
 * Picks the representation to download: the one of highest bandwidth within the limits (0 is no
 * limit). Representations are sorted by ascending bandwidth.
 */
public class TrackSelector {

    public int selectVideo(AdaptationSet set, long maxBandwidth, long maxWidth, long maxHeight) {
        return select(set, maxBandwidth, maxWidth, maxHeight);
    }

    public int selectAudio(AdaptationSet set, long maxBandwidth, long maxWidth, long maxHeight) {
        return select(set, maxBandwidth, maxWidth, maxHeight);
    }

    private int select(AdaptationSet set, long maxBandwidth, long maxWidth, long maxHeight) {
        int index = 0;
        for (int i = 0; i < set.representations.size(); i++) {
            Representation representation = set.representations.get(i);
            if ((maxBandwidth == 0 || representation.bandwidth <= maxBandwidth)
                    && (maxWidth == 0 || representation.width <= maxWidth)
                    && (maxHeight == 0 || representation.height <= maxHeight)) {
                index = i;
            }
        }
        return index;
    }
}
