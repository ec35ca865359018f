// Stand-in for ExoPlayer 2.11's TrackSelectionUtil: replaces the overrides of one renderer in a set of parameters.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.source.TrackGroupArray;

public final class TrackSelectionUtil {

  private TrackSelectionUtil() {}

  /** The renderer's overrides are cleared, it is disabled or enabled, and override (if any) is set for trackGroupArray. */
  public static DefaultTrackSelector.Parameters updateParametersWithOverride(
      DefaultTrackSelector.Parameters parameters, int rendererIndex, TrackGroupArray trackGroupArray,
      boolean isDisabled, @Nullable DefaultTrackSelector.SelectionOverride override) {
    DefaultTrackSelector.ParametersBuilder builder = parameters.buildUpon()
        .clearSelectionOverrides(rendererIndex)
        .setRendererDisabled(rendererIndex, isDisabled);
    if (override != null) {
      builder.setSelectionOverride(rendererIndex, trackGroupArray, override);
    }
    return builder.build();
  }
}
