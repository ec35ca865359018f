// Stand-in for ExoPlayer 2.11's Player: the states and events of a player, and the calls the stand-in's helpers make on it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

  /** No media is prepared (before prepare, after stop or an error). */
  int STATE_IDLE = 1;
  /** Media is prepared but cannot play from the current position yet. */
  int STATE_BUFFERING = 2;
  /** Playing, or able to play at once when playWhenReady is set. */
  int STATE_READY = 3;
  /** The end of the media was reached. */
  int STATE_ENDED = 4;

  /** Called on the player's looper. */
  interface EventListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    default void onPlayerError(ExoPlaybackException error) {}

    default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  boolean getPlayWhenReady();

  void setPlayWhenReady(boolean playWhenReady);

  void seekTo(long positionMs);

  void stop(boolean reset);

  long getCurrentPosition();

  PlaybackParameters getPlaybackParameters();
}
