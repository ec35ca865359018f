// Stand-in for ExoPlayer 2.11's TrackGroup: the interchangeable tracks of one kind (a DASH AdaptationSet's Representations).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import java.util.Arrays;

public final class TrackGroup {

  public final int length;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
  }

  public Format getFormat(int index) {
    return formats[index];
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TrackGroup && Arrays.equals(formats, ((TrackGroup) o).formats);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(formats);
  }
}
