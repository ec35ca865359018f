/*
 * Describes one Representation of an adaptation set and turns its segment addressing into absolute
 * URLs. parse reads the element's attributes, then scans its children for ContentProtection,
 * SegmentList and BaseURL until the Representation end tag, inheriting the MIME type and
 * SegmentTemplate of the enclosing set. getInitializationUrl and getSegmentUrl prefer the
 * inherited template over the element's own SegmentList and prefix the result with
 * manifestBaseUrl. The getFirst methods select protection entries by the scheme type that
 * ContentProtection assigns.
 */
package app.model;

import app.util2.XmlAttrReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Representation {
    public final String representationId;
    public final long bandwidth;
    public final double frameRate;
    public final String codecs;
    public final String mimeType;
    public final int width;
    public final int height;
    public final String baseUrl;
    public final List<ContentProtection> contentProtections;
    /**
     * Shared with the parent AdaptationSet and any sibling representations parsed after it; may be
     * null.
     */
    private final SegmentTemplate segmentTemplate;
    private final SegmentList segmentList;
    public final String manifestBaseUrl;

    private Representation(
            String manifestBaseUrl,
            String representationId,
            long bandwidth,
            double frameRate,
            String codecs,
            String mimeType,
            int width,
            int height,
            String baseUrl,
            List<ContentProtection> contentProtections,
            SegmentTemplate segmentTemplate,
            SegmentList segmentList
    ) {
        this.manifestBaseUrl = manifestBaseUrl;
        this.baseUrl = baseUrl;
        this.representationId = representationId;
        this.bandwidth = bandwidth;
        this.frameRate = frameRate;
        this.codecs = codecs;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.contentProtections = Collections.unmodifiableList(contentProtections);
        this.segmentTemplate = segmentTemplate;
        this.segmentList = segmentList;
    }

    /**
     * @param parser The parser, which must be pointing at a Representation tag.
     * @param manifestBaseUrl The base URL of the manifest, so we can prepend URLs of media segments.
     * @param segmentTemplate The segment template of the parent adaptation set.
     * @param setMimeType The MIME type of the parent adaptation set, kept when the Representation declares none.
     * @return New Representation instance.
     */
    public static Representation parse(XmlAttrReader parser, String manifestBaseUrl, SegmentTemplate segmentTemplate, String setMimeType) {
        long bandwidth = 0;
        String codecs = "unknown";
        String mimeType = setMimeType;
        int width = -1;
        int height = -1;
        double frameRate = -1.0;
        SegmentList segmentList = null;
        String baseUrl = "";
        String representationId = "unknown";
        List<ContentProtection> contentProtections = new ArrayList<>();
        if(parser.isStartTagNamed("Representation")) {
            representationId = parser.getAttributeOrDefault("id", representationId);
            // A missing bandwidth becomes -1, so such representations sort before any with a
            // declared bandwidth.
            bandwidth = parser.getLongAttribute("bandwidth", -1L);
            width = parser.getIntAttribute("width", width);
            height = parser.getIntAttribute("height", height);
            codecs = parser.getAttributeOrDefault("codecs", codecs);
            mimeType = parser.getAttributeOrDefault("mimeType", mimeType);
            // parseFrameRate yields 0.0 when the attribute is absent, replacing the -1.0 default.
            frameRate = parseFrameRate(parser); // this can be an integer as well, so just parse string to double here...
            // The first pass sees the Representation start tag itself, which matches no branch;
            // the loop stops on the Representation end tag.
            do {
                if(parser.isStartTagNamed("ContentProtection")) {
                    contentProtections.add(ContentProtection.parse(parser));
                } else if(parser.isStartTagNamed("SegmentList")) {
                    segmentList = SegmentList.parse(parser);
                } else if( parser.isStartTagNamed("BaseURL") && parser.next().isTextEvent() ){
                    baseUrl = parser.getText();
                }
                parser.next();
            } while(!parser.isEndTagNamed("Representation"));
        }
        return new Representation(
                manifestBaseUrl,
                representationId,
                bandwidth,
                frameRate,
                codecs,
                mimeType,
                width,
                height,
                baseUrl,
                contentProtections,
                segmentTemplate,
                segmentList
        );
    }

    private static double parseFrameRate(XmlAttrReader parser) {
        double frameRate = 0.0;
        String frameRateStr = parser.getAttribute("frameRate");
        if(frameRateStr != null) {
            int indexOfSlash = frameRateStr.indexOf("/");
            if(indexOfSlash >= 0) {
                String numeratorString = frameRateStr.substring(0, indexOfSlash);
                String denominatorString = frameRateStr.substring(indexOfSlash + 1);
                // A ratio such as 30000/1001 is divided out, giving about 29.97.
                frameRate = Double.valueOf(numeratorString) / Double.valueOf(denominatorString);
            } else {
                frameRate = Double.parseDouble(frameRateStr);
            }
        }
        return frameRate;
    }

    public String getInitializationUrl() {
        String initializationUrl = "not_implemented.mp4";
        if(segmentTemplate != null) {
            // The template takes priority over a SegmentList; with neither, the fallback name is
            // returned without the base URL.
            initializationUrl = manifestBaseUrl + segmentTemplate.buildInitializationUrl(representationId);
        } else if( this.segmentList != null ) {
            initializationUrl = manifestBaseUrl + this.segmentList.getInitializationUrl();
        }
        return initializationUrl;
    }

    public String getSegmentUrl(long segmentNumber) {
        String mediaSegmentPath = null;
        if(segmentTemplate != null) {
            mediaSegmentPath = segmentTemplate.buildMediaUrl(representationId, segmentNumber);
        } else if( this.segmentList != null ) {
            mediaSegmentPath = this.segmentList.getMediaUrl(segmentNumber);
        }
        return mediaSegmentPath != null ? manifestBaseUrl + mediaSegmentPath : null;
    }

    public ContentProtection getFirstSecondarySchemeProtection() {
        // Returns the first match in document order, or null if no entry has scheme type 2.
        for( ContentProtection cp : contentProtections) {
            if(cp.isSecondaryScheme()) {
                return cp;
            }
        }
        return null;
    }

    public ContentProtection getFirstPrimarySchemeProtection() {
        // Same search as above, but for scheme type 1.
        for( ContentProtection cp : contentProtections) {
            if(cp.isPrimaryScheme()) {
                return cp;
            }
        }
        return null;
    }
}
