// Stand-in for ExoPlayer 2.11's Format: what the DASH manifest says of one track (a Representation).
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.drm.DrmInitData;
import java.util.Objects;

public final class Format {

  /** A value the manifest does not give. */
  public static final int NO_VALUE = -1;

  @Nullable public final String id;
  /** The Representation's mimeType, e.g. "video/mp4", "audio/mp4", "text/vtt". */
  @Nullable public final String containerMimeType;
  @Nullable public final String codecs;
  /** bits per second */
  public final int bitrate;
  public final int width;
  public final int height;
  /** Normalized by Util.normalizeLanguageCode. */
  @Nullable public final String language;
  /** The DRM data of a protected track, else null. */
  @Nullable public final DrmInitData drmInitData;

  public Format(@Nullable String id, @Nullable String containerMimeType, @Nullable String codecs,
      int bitrate, int width, int height, @Nullable String language, @Nullable DrmInitData drmInitData) {
    this.id = id;
    this.containerMimeType = containerMimeType;
    this.codecs = codecs;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.language = language;
    this.drmInitData = drmInitData;
  }

  /** Equal when the manifest describes the same track (the DRM data is left out). */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Format)) return false;
    Format f = (Format) o;
    return bitrate == f.bitrate && width == f.width && height == f.height && Objects.equals(id, f.id)
        && Objects.equals(containerMimeType, f.containerMimeType) && Objects.equals(codecs, f.codecs)
        && Objects.equals(language, f.language);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, containerMimeType, codecs, bitrate, width, height, language);
  }

  @Override
  public String toString() {
    return "Format(" + id + ", " + containerMimeType + ", " + codecs + ", " + bitrate + ", " + width
        + "x" + height + ", " + language + ")";
  }
}
