// Stand-in for ExoPlayer 2.11's DashManifest: an MPD's duration and its first Period's AdaptationSets and Representations.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.Format;
import java.util.List;

public final class DashManifest {

  /** Milliseconds, or C.TIME_UNSET. */
  public final long durationMs;
  public final List<AdaptationSet> adaptationSets;

  public DashManifest(long durationMs, List<AdaptationSet> adaptationSets) {
    this.durationMs = durationMs;
    this.adaptationSets = adaptationSets;
  }

  public static final class AdaptationSet {
    public final List<Representation> representations;

    public AdaptationSet(List<Representation> representations) {
      this.representations = representations;
    }
  }

  public static final class Representation {
    public final Format format;
    /** The resolved BaseURL: the media file of a single-file Representation (e.g. a WebVTT file). */
    public final String baseUrl;

    public Representation(Format format, String baseUrl) {
      this.format = format;
      this.baseUrl = baseUrl;
    }
  }
}
