/*
 * Builds an immutable description of one DASH AdaptationSet element from a pull parser. parse
 * reads the set's attributes, then walks child events until the AdaptationSet end tag, handing
 * SegmentTemplate, Representation and Role children to their own parse methods. The set-level
 * mimeType and the most recently parsed SegmentTemplate are passed down into each Representation
 * as it is parsed. The private constructor then sorts the collected representations with
 * BandwidthComparator and, when a maximum dimension is not declared, derives both maximums from
 * the representations.
 */
package app.model;

import app.util2.XmlAttrReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdaptationSet {
    public final String lang;
    public final Role role;
    public final double maxFrameRate;
    public final int maxWidth;
    public final int maxHeight;
    public final boolean segmentAlignment;
    public final List<Representation> representations;

    private AdaptationSet(
            String lang,
            Role role,
            double maxFrameRate,
            int maxWidth,
            int maxHeight,
            boolean segmentAlignment,
            List<Representation> representations
    ) {
        // Sort by bandwidth ascending.
        Collections.sort(representations, new BandwidthComparator());

        // See if we need to calculate maxWidth/maxHeight ourselves.
        if (maxWidth <= 0 || maxHeight <= 0) {
            // Starts from the declared values, so a positive declared dimension is kept unless a
            // representation is larger; for example, declared -1 by 720 with representations
            // 640x360 and 1280x720 gives 1280 by 720.
            int calculatedMaxWidth = maxWidth;
            int calculatedMaxHeight = maxHeight;
            for (Representation representation : representations) {
                calculatedMaxWidth = Math.max(calculatedMaxWidth, representation.width);
                calculatedMaxHeight = Math.max(calculatedMaxHeight, representation.height);
            }
            // If either derived dimension is still not positive, for instance because no
            // representation has a width, both are set to -1 together so the pair is never half
            // known.
            maxWidth = calculatedMaxWidth > 0 && calculatedMaxHeight > 0 ? calculatedMaxWidth : -1;
            maxHeight = calculatedMaxWidth > 0 && calculatedMaxHeight > 0 ? calculatedMaxHeight : -1;
        }

        // Set member fields.
        this.lang = lang;
        this.role = role;
        this.maxFrameRate = maxFrameRate;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.segmentAlignment = segmentAlignment;
        // The list passed in is wrapped rather than copied, so the caller's list has been sorted
        // in place and must not be changed afterwards.
        this.representations = Collections.unmodifiableList(representations);
    }

    /**
     * @param parser The parser, which must be pointing at an AdaptationSet tag.
     * @param manifestBaseUrl The base URL of the manifest, so we can prepend URLs of media segments.
     * @param periodDurationMs Duration of the period in which this adaptation set resides, so we can compute the segment count in SegmentTemplates.
     * @return New AdaptationSet instance.
     */
    public static AdaptationSet parse(XmlAttrReader parser, String manifestBaseUrl, long periodDurationMs) {
        String lang = "unknown";
        String mimeType = "unknown";
        Role role = null;
        double maxFrameRate = 0.0;
        int maxWidth = -1;
        int maxHeight = -1;
        boolean segmentAlignment = true;
        SegmentTemplate segmentTemplate = null;
        List<Representation> representations = new ArrayList<>();
        if(parser.isStartTagNamed("AdaptationSet")) {
            lang = parser.getAttributeOrDefault("lang", lang);
            mimeType = parser.getAttributeOrDefault("mimeType", mimeType);
            maxFrameRate = parser.getDoubleAttribute("maxFrameRate", maxFrameRate);
            maxWidth = parser.getIntAttribute("maxWidth", maxWidth);
            maxHeight = parser.getIntAttribute("maxHeight", maxHeight);
            segmentAlignment = parser.getBooleanAttribute("segmentAlignment", segmentAlignment);
            for(;;) {
                // Order matters: a SegmentTemplate only reaches Representations that appear after
                // it, since each Representation receives the template value held at that moment.
                if(parser.isStartTagNamed("SegmentTemplate")) {
                    segmentTemplate = SegmentTemplate.parse(parser, periodDurationMs);
                } else if(parser.isStartTagNamed("Representation")) {
                    representations.add(Representation.parse(parser, manifestBaseUrl, segmentTemplate, mimeType));
                } else if(parser.isStartTagNamed("Role")) {
                    role = Role.parse(parser);
                }
                parser.next();
                if(parser.isEndTagNamed("AdaptationSet")) {
                    break;
                }
            }
        }
        return new AdaptationSet(lang, role, maxFrameRate, maxWidth, maxHeight, segmentAlignment, representations);
    }

    /** Orders representations by ascending bandwidth. */
    private class BandwidthComparator implements Comparator<Representation> {
        @Override
        public int compare(Representation a, Representation b) {
            // Equal bandwidths compare as 0, so the stable Collections.sort keeps such
            // representations in document order.
            if(a.bandwidth == b.bandwidth) {
                return 0;
            } else if(a.bandwidth > b.bandwidth) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
