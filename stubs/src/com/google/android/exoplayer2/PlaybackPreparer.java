// Stand-in for ExoPlayer 2.11's PlaybackPreparer: what a view calls to prepare the player again (e.g. a retry).
package com.google.android.exoplayer2;

public interface PlaybackPreparer {
  void preparePlayback();
}
