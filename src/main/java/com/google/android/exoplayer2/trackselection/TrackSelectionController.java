package com.google.android.exoplayer2.trackselection;

import androidx.annotation.NonNull;

/**
 * Chooses and allows selection controller
 */
public interface TrackSelectionController {

  /** Default index to return if a selection is not found. */
  int NOT_SELECTED = -1;

  /**
   * Determines the index of the initial selection.
   *
   * @param trackSelection TrackSelection
   * @return The initial selection index.
   */
  int determineInitialIndex(@NonNull TrackSelection trackSelection);

  /**
   * Returns the selection.
   *
   * @param trackSelection TrackSelection
   * @return The selected index.
   */
  int determineSelectedIndex(@NonNull TrackSelection trackSelection);

  /**
   * This updates the selection
   * @param trackSelection TrackSelection
   */
  void updateSelection(@NonNull TrackSelection trackSelection);
}
