// Stand-in for ExoPlayer 2.11's DashManifestParser: reads an MPD (XML) into a DashManifest.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Base64;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads durations, BaseURLs, ContentProtection and, per Representation, id, mimeType, codecs, bandwidth, width, height, lang. */
public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {

  /** ISO 8601 durations as MPDs write them, e.g. "PT1H2M3.5S", "P1DT2H". */
  private static final Pattern DURATION =
      Pattern.compile("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

  @Override
  public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
    Element mpd;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      mpd = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
    } catch (Exception e) {
      throw new ParserException(e);
    }
    // Only the first Period is read; the library's parser reads every Period of the MPD.
    Element period = firstChild(mpd, "Period");
    if (period == null || !"MPD".equals(mpd.getLocalName())) {
      throw new ParserException("No DASH Period in " + uri);
    }
    long durationMs = parseDurationMs(mpd.getAttribute("mediaPresentationDuration"));
    if (durationMs == C.TIME_UNSET) {
      durationMs = parseDurationMs(period.getAttribute("duration"));
    }
    String periodBase = baseUrl(baseUrl(uri.toString(), mpd), period);
    List<DashManifest.AdaptationSet> adaptationSets = new ArrayList<>();
    // SegmentTemplate, SegmentBase and SegmentList are not read here, unlike in the library's
    // parser.
    for (Element set : children(period, "AdaptationSet")) {
      String setBase = baseUrl(periodBase, set);
      List<DashManifest.Representation> representations = new ArrayList<>();
      for (Element rep : children(set, "Representation")) {
        String mimeType = attr(rep, set, "mimeType");
        DrmInitData drmInitData = drmInitData(rep, mimeType);
        // A Representation with its own ContentProtection drops the AdaptationSet's here, whereas
        // the library merges both lists.
        if (drmInitData == null) {
          drmInitData = drmInitData(set, mimeType);
        }
        Format format = new Format(attr(rep, null, "id"), mimeType, attr(rep, set, "codecs"),
            intAttr(rep, set, "bandwidth"), intAttr(rep, set, "width"), intAttr(rep, set, "height"),
            Util.normalizeLanguageCode(attr(rep, set, "lang")), drmInitData);
        representations.add(new DashManifest.Representation(format, baseUrl(setBase, rep)));
      }
      adaptationSets.add(new DashManifest.AdaptationSet(representations));
    }
    return new DashManifest(durationMs, adaptationSets);
  }

  /**
   * Durations with years or months give C.TIME_UNSET here, while the library's xs:duration parsing
   * accepts them.
   */
  private static long parseDurationMs(String value) {
    Matcher m = DURATION.matcher(value);
    if (value.isEmpty() || !m.matches()) {
      return C.TIME_UNSET;
    }
    double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
        + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
        + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
        + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
    return Math.round(seconds * 1000);
  }

  /** The element's BaseURL resolved against base; base when it has none. */
  private static String baseUrl(String base, Element element) {
    Element baseUrl = firstChild(element, "BaseURL");
    return baseUrl == null ? base : URI.create(base).resolve(baseUrl.getTextContent().trim()).toString();
  }

  /**
   * ContentProtection elements: "urn:uuid:<system id>" ones give a scheme with its cenc:pssh box (base64),
   * "urn:mpeg:dash:mp4protection:2011" gives the scheme type (its value, e.g. "cenc"). Null without any scheme.
   */
  @Nullable
  private static DrmInitData drmInitData(Element element, String mimeType) {
    String schemeType = null;
    List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
    for (Element protection : children(element, "ContentProtection")) {
      String schemeIdUri = protection.getAttribute("schemeIdUri").toLowerCase();
      if (schemeIdUri.equals("urn:mpeg:dash:mp4protection:2011")) {
        schemeType = protection.hasAttribute("value") ? protection.getAttribute("value") : null;
      } else if (schemeIdUri.startsWith("urn:uuid:")) {
        Element pssh = firstChild(protection, "pssh");
        byte[] data = pssh == null ? null : Base64.decode(pssh.getTextContent().trim(), Base64.DEFAULT);
        schemeDatas.add(new DrmInitData.SchemeData(
            UUID.fromString(schemeIdUri.substring("urn:uuid:".length())), mimeType, data));
      }
    }
    return schemeDatas.isEmpty() ? null : new DrmInitData(schemeType, schemeDatas);
  }

  /** The attribute of element, else of parent (AdaptationSet attributes apply to its Representations). */
  @Nullable
  private static String attr(Element element, @Nullable Element parent, String name) {
    if (element.hasAttribute(name)) {
      return element.getAttribute(name);
    }
    return parent != null && parent.hasAttribute(name) ? parent.getAttribute(name) : null;
  }

  private static int intAttr(Element element, Element parent, String name) {
    String value = attr(element, parent, name);
    return value == null ? Format.NO_VALUE : Integer.parseInt(value);
  }

  @Nullable
  private static Element firstChild(Element parent, String localName) {
    List<Element> children = children(parent, localName);
    return children.isEmpty() ? null : children.get(0);
  }

  private static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && localName.equals(node.getLocalName())) {
        result.add((Element) node);
      }
    }
    return result;
  }
}
