// Stand-in for ExoPlayer 2.11's TrackSelection: the tracks of one group chosen for a renderer, and the one playing now.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {

  interface Factory {
    TrackSelection createTrackSelection(TrackGroup group, int... tracks);
  }

  TrackGroup getTrackGroup();

  Format getSelectedFormat();
}
