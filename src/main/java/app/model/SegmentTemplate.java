/*
 * Expands a SegmentTemplate's initialization and media URL patterns by substituting
 * $RepresentationID$ and $Number$, and works out how many segments fit in the enclosing period.
 */
package app.model;

import app.util2.XmlAttrReader;

public class SegmentTemplate {
    public final long timescale;
    public final long duration;
    public final String initializationTemplate;
    public final String mediaTemplate;
    public final long startNumber;
    public final long segmentCount;

    private SegmentTemplate(long duration, long timescale, String initializationTemplate, String mediaTemplate, long startNumber, long periodDurationMs) {
        this.duration = duration;
        this.timescale = timescale;
        this.initializationTemplate = initializationTemplate;
        this.mediaTemplate = mediaTemplate;
        this.startNumber = startNumber;
        long segmentDurationScaled = duration * 1000;
        // segmentCount is the ceiling of periodDurationMs times timescale divided by duration
        // times 1000. For example, a 61000 ms period with timescale 1000 and duration 4000 gives
        // (4000000 + 61000000 - 1) / 4000000 = 16; a zero duration gives 0.
        this.segmentCount = segmentDurationScaled != 0 ? (segmentDurationScaled + (periodDurationMs * timescale) - 1) / segmentDurationScaled : 0;
    }

    /**
     * @param parser The parser, which must be pointing at a SegmentTemplate tag.
     * @param periodDurationMs Duration of the period in which this segment template resides, so we can compute the segment count.
     * @return New SegmentTemplate instance.
     */
    public static SegmentTemplate parse(XmlAttrReader parser, long periodDurationMs) {
        String initializationTemplate = null;
        String mediaTemplate = null;
        long duration = -1;
        long timescale = -1;
        long startNumber = -1;
        // The parser is not advanced here; if it is not on a SegmentTemplate tag, the templates
        // stay null and the numbers stay -1.
        if(parser.isStartTagNamed("SegmentTemplate")) {
            duration = parser.getLongAttribute("duration", 0);
            timescale = parser.getLongAttribute("timescale", 0);
            startNumber = parser.getLongAttribute("startNumber", 1);
            mediaTemplate = parser.getAttributeOrDefault("media", "");
            initializationTemplate = parser.getAttributeOrDefault("initialization", "");
        }
        return new SegmentTemplate(duration, timescale, initializationTemplate, mediaTemplate, startNumber, periodDurationMs);
    }

    public String buildInitializationUrl(String representationId) {
        return initializationTemplate.replace("$RepresentationID$", representationId);
    }

    public String buildMediaUrl(String representationId, long timeSegment) {
        // Segment numbers are zero-based offsets from startNumber, so with startNumber 1 a
        // timeSegment of 0 becomes $Number$ 1; numbers at or beyond segmentCount give null.
        return segmentCount > timeSegment ? mediaTemplate.replace("$RepresentationID$", representationId).replace("$Number$", String.valueOf(this.startNumber + timeSegment)) : null;
    }
}
