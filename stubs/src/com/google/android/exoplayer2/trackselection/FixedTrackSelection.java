// Stand-in for ExoPlayer 2.11's FixedTrackSelection: one track, always played.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public final class FixedTrackSelection implements TrackSelection {

  private final TrackGroup group;
  private final int track;

  public FixedTrackSelection(TrackGroup group, int track) {
    this.group = group;
    this.track = track;
  }

  @Override
  public TrackGroup getTrackGroup() {
    return group;
  }

  @Override
  public Format getSelectedFormat() {
    return group.getFormat(track);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FixedTrackSelection && ((FixedTrackSelection) o).group == group
        && ((FixedTrackSelection) o).track == track;
  }

  @Override
  public int hashCode() {
    return 31 * System.identityHashCode(group) + track;
  }
}
