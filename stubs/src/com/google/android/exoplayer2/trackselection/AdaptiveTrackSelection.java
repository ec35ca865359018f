// Stand-in for ExoPlayer 2.11's AdaptiveTrackSelection: with no media loaded to measure bandwidth, plays its highest-bitrate track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import java.util.Arrays;

public final class AdaptiveTrackSelection implements TrackSelection {

  private final TrackGroup group;
  private final int[] tracks;
  private final int selectedTrack;

  private AdaptiveTrackSelection(TrackGroup group, int[] tracks) {
    this.group = group;
    this.tracks = tracks;
    int best = tracks[0];
    for (int track : tracks) {
      if (group.getFormat(track).bitrate > group.getFormat(best).bitrate) {
        best = track;
      }
    }
    this.selectedTrack = best;
  }

  @Override
  public TrackGroup getTrackGroup() {
    return group;
  }

  @Override
  public Format getSelectedFormat() {
    return group.getFormat(selectedTrack);
  }

  /**
   * Compares the tracks in the order they were passed in; the library's base selection first sorts
   * them by bitrate, so order does not matter there.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof AdaptiveTrackSelection && ((AdaptiveTrackSelection) o).group == group
        && Arrays.equals(((AdaptiveTrackSelection) o).tracks, tracks);
  }

  @Override
  public int hashCode() {
    return 31 * System.identityHashCode(group) + Arrays.hashCode(tracks);
  }

  public static final class Factory implements TrackSelection.Factory {
    @Override
    public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
      return new AdaptiveTrackSelection(group, tracks);
    }
  }
}
