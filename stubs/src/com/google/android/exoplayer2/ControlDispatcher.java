// Stand-in for ExoPlayer 2.11's ControlDispatcher: carries out control commands on a player; true when the command was handled.
package com.google.android.exoplayer2;

public interface ControlDispatcher {

  boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);

  boolean dispatchSeekTo(Player player, int windowIndex, long positionMs);

  boolean dispatchStop(Player player, boolean reset);
}
