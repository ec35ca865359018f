/*
 * Parses a DASH MPD document into an immutable list of Periods plus a title. It scans top-level
 * events until the MPD end tag and delegates each Period to Period.parse together with the
 * manifest's base directory.
 */
package app.model;

import app.util2.AppEnv;
import app.util2.XmlAttrReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DashManifest {
    public final boolean isRelative;
    public final boolean isSeekable;
    public final String title;
    public final List<Period> periods;

    private DashManifest(String url, String titel, List<Period> periods) {
        this.isRelative = !AppEnv.isHttpUrl(url);
        this.isSeekable = true;
        this.title = titel;
        this.periods = Collections.unmodifiableList(periods);
    }

    public static DashManifest parse(String url, Reader inputReader) {
        List<Period> periods = new ArrayList<>();
        String urlBaseDir = "/";
        String title = "unknown";
        int urlBaseDirEndIndex = url.lastIndexOf("/");
        if(urlBaseDirEndIndex >= 0) {
            urlBaseDir = url.substring(0, urlBaseDirEndIndex+1);
        }
        XmlAttrReader parser = XmlAttrReader.create(inputReader);
        // A null parser, or a document whose first event is not an MPD start tag, yields an empty
        // manifest titled unknown.
        if(parser != null && parser.next().isStartTagNamed("MPD")) {
            do {
                parser.next();
                if(parser.isStartTagNamed("Period")) {
                    periods.add(Period.parse(parser, urlBaseDir));
                } else if(parser.isStartTagNamed("ProgramInformation")) {
                    title = parseTitle(parser);
                }
            } while(!parser.isEndTagNamed("MPD"));
        }
        return new DashManifest(url, title, periods);
    }

    private static String parseTitle(XmlAttrReader parser) {
        String title = "unknown";
        do {
            parser.next();
            // Each Title text overwrites the previous one, so the last Title inside
            // ProgramInformation wins.
            if(parser.isStartTagNamed("Title") && parser.next().isTextEvent()) {
                title = parser.getText();
            }
        } while (!parser.isEndTagNamed("ProgramInformation"));
        return title;
    }
}
