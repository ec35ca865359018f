// Stand-in for ExoPlayer 2.11's TrackGroupArray: the track groups of the media, or of one renderer.
package com.google.android.exoplayer2.source;

import androidx.annotation.Nullable;
import java.util.Arrays;

public final class TrackGroupArray {

  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  public final int length;
  private final TrackGroup[] trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = trackGroups;
    this.length = trackGroups.length;
  }

  public TrackGroup get(int index) {
    return trackGroups[index];
  }

  /** The index of the group, or -1 when it is not in the array (or null). */
  public int indexOf(@Nullable TrackGroup group) {
    for (int i = 0; i < length; i++) {
      if (trackGroups[i] == group) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TrackGroupArray && Arrays.equals(trackGroups, ((TrackGroupArray) o).trackGroups);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(trackGroups);
  }
}
