// Stand-in for ExoPlayer 2.11's TrackSelector: chooses the tracks each renderer plays, and tells the player when it would choose anew.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

  public interface InvalidationListener {
    void onTrackSelectionsInvalidated();
  }

  @Nullable private InvalidationListener listener;

  /** Called by the player that uses this selector. */
  public final void init(InvalidationListener listener) {
    this.listener = listener;
  }

  /** One selection per renderer (null: the renderer plays nothing) from the media's track groups. */
  public abstract TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups);

  /** The choice would now differ (e.g. new parameters): the player selects again. */
  protected final void invalidate() {
    if (listener != null) {
      listener.onTrackSelectionsInvalidated();
    }
  }
}
