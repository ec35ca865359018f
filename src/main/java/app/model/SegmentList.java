/*
 * Holds a SegmentList's Initialization sourceURL, its timescale and duration, and its SegmentURL
 * media entries in document order, collected by scanning the children until the SegmentList end
 * tag.
 */
package app.model;

import app.util2.XmlAttrReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SegmentList {
    public final String initializationUrl;
    public final long timescale;
    public final long duration;
    public final List<String> mediaUrls;

    private SegmentList(long timescale, long duration, String initializationUrl, List<String> mediaUrls) {
        this.timescale = timescale;
        this.duration = duration;
        this.initializationUrl = initializationUrl;
        this.mediaUrls = Collections.unmodifiableList(mediaUrls);
    }

    /**
     * @param parser The parser, which must be pointing at a SegmentList tag.
     * @return New SegmentList instance.
     */
    public static SegmentList parse(XmlAttrReader parser) {
        // Stays null when there is no Initialization child, and getInitializationUrl returns it
        // unchanged.
        String initializationUrl = null;
        long timescale = -1;
        long duration = -1;
        List<String> mediaUrls = new ArrayList<>();
        if(parser.isStartTagNamed("SegmentList")) {
            timescale = parser.getLongAttribute("timescale", timescale);
            duration = parser.getLongAttribute("duration", duration);
            do {
                if (parser.isStartTagNamed("Initialization")) {
                    initializationUrl = parser.getAttribute("sourceURL");
                } else if (parser.isStartTagNamed("SegmentURL")) {
                    // Each SegmentURL adds exactly one entry, so list positions match segment
                    // order.
                    mediaUrls.add( parser.getAttribute("media") );
                }
                parser.next();
            } while (!parser.isEndTagNamed("SegmentList"));
        }
        return new SegmentList(timescale, duration, initializationUrl, mediaUrls);
    }

    public String getInitializationUrl() {
        return initializationUrl;
    }

    public String getMediaUrl(long timeSegment) {
        // The segment number is a zero-based index into the media entries, narrowed to int; a
        // number past the end makes List.get throw IndexOutOfBoundsException.
        return mediaUrls.get((int) timeSegment);
    }
}
