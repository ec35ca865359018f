// Stand-in for ExoPlayer 2.11's EventLogger: logs the player's events (state, tracks per renderer, errors) to logcat.
package com.google.android.exoplayer2.util;

import android.util.Log;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * ExoPlayer's EventLogger logs many more events, each with its elapsed and playback times; this
 * stub logs only these four events, without times.
 */
public class EventLogger implements AnalyticsListener {

  private static final String TAG = "EventLogger";

  @Nullable private final DefaultTrackSelector trackSelector;

  /** With a track selector, the track groups each renderer can play are logged too. */
  public EventLogger(@Nullable DefaultTrackSelector trackSelector) {
    this.trackSelector = trackSelector;
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    DefaultTrackSelector.MappedTrackInfo info = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
    for (int i = 0; i < trackSelections.length; i++) {
      TrackSelection selection = trackSelections.get(i);
      Log.d(TAG, "renderer " + i + (info == null ? "" : " (" + info.getTrackGroups(i).length + " groups)") + ": "
          + (selection == null ? "none" : selection.getSelectedFormat()));
    }
  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    Log.e(TAG, "playerFailed", error);
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    Log.d(TAG, "playbackParameters [speed=" + playbackParameters.speed + ", pitch=" + playbackParameters.pitch + "]");
  }
}
