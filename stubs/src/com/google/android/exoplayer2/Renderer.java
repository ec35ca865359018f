// Stand-in for ExoPlayer 2.11's Renderer: one output of the player for one kind of track (video, audio, text).
package com.google.android.exoplayer2;

public interface Renderer {

  /** One of C.TRACK_TYPE_*. */
  int getTrackType();
}
