package app.model;

import app.util2.XmlAttrReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Period {
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    private Period(long startMs, List<AdaptationSet> adaptationSets) {
        this.startMs = startMs;
        // Unmodifiable view over the parsed list.
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
    }

    /**
     * @param parser The parser, which must be pointing at a Period tag.
     * @param manifestBaseUrl The base URL of the manifest, so we can prepend URLs of media segments.
     * @return New Period instance.
     */
    public static Period parse(XmlAttrReader parser, String manifestBaseUrl) {
        long startMs = -1;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        if(parser.isStartTagNamed("Period")) {
            // The value stored as startMs is the Period's duration attribute in ms, or -1.
            // AdaptationSet receives it as the period duration.
            startMs = Period.parseDuration(parser);
            while(true) {
                // Advances before checking, so the Period start tag itself is skipped.
                // AdaptationSet.parse stops on its own end tag, which is not the Period end tag.
                if(parser.next().isStartTagNamed("AdaptationSet")) {
                    adaptationSets.add(AdaptationSet.parse(parser, manifestBaseUrl, startMs));
                }
                if(parser.isEndTagNamed("Period")) {
                    break;
                }
            }
        }
        return new Period(startMs, adaptationSets);
    }

    /**
     * Parses an xs:duration attribute value, returning the parsed duration in
     * milliseconds. Returns -1 if the attribute is missing or does not match.
     *
     * @param parsor The parser with an <code>xs:duration</code> attribute.
     * @return The parsed duration in milliseconds.
     */
    private static final Pattern durationPattern = Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");
    /**
     * Only the hour, minute and second groups are used. Years, months, days and a leading minus
     * still match but are ignored. Example: "PT1H2M3.5S" gives 3723.5 s, which is 3723500 ms.
     * "P1DT1H" gives 3600000.
     */
    private static long parseDuration(XmlAttrReader parsor) {
        String durationPatternValue = parsor == null ? null : parsor.getAttribute("duration");
        Matcher matchr = durationPatternValue == null ? null : durationPattern.matcher(durationPatternValue);
        if(matchr == null || !matchr.matches()) {
            return -1;
        }
        double durationSeconds = 0.0D;
        String hoursPart = matchr.group(10);
        String minutesPart = matchr.group(12);
        String secondsPart = matchr.group(14);
        if(hoursPart != null) {
            durationSeconds += 3600.0D * Double.parseDouble(hoursPart);
        }
        if(minutesPart != null) {
            durationSeconds += 60.0D * Double.parseDouble(minutesPart);
        }
        if(secondsPart != null) {
            durationSeconds += Double.parseDouble(secondsPart);
        }
        // The cast truncates toward zero: "PT0.0005S" gives 0.
        return (long) (durationSeconds * 1000.D);
    }

    /**
     * Returns the first set in which any representation has exactly this MIME type, or null if
     * none does.
     */
    public AdaptationSet getAdaptationSetByMimeType(String mimeType) {
        for (AdaptationSet adaptationSet : adaptationSets) {
            for (Representation repr : adaptationSet.representations) {
                if( mimeType.equals(repr.mimeType) ) {
                    return adaptationSet;
                }
            }
        }
        return null;
    }

    public AdaptationSet getVideoAdaptationSet() {
        return getAdaptationSetByMimeType("video/mp4");
    }
}
