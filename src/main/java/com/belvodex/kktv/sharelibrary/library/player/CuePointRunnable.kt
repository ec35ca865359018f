/*
 * Runs on the listener's handler, reports position, buffer and duration to the playback callback,
 * and counts down to any ad cue point due within five seconds. It reposts itself after each run.
 */
package com.belvodex.kktv.sharelibrary.library.player

class CuePointRunnable(
  private val player: KKTVExoPlayer,
  private val playerListener: KKTVExoPlayer.PlayerListener
) : Runnable {
  override fun run() {
    player.exoPlayer?.let { exoPlayer ->
      player.playbackCallback?.onProgress(
          exoPlayer.currentPosition.toInt(),
          exoPlayer.bufferedPosition.toInt(),
          exoPlayer.duration.toInt()
      )

      player.adsManager?.adCuePoints?.let { adCuePoints ->
        val currentTime = exoPlayer.currentPosition.toInt() / 1000
        adCuePoints
            .firstOrNull { point -> currentTime <= point && point <= currentTime + 5 }
            ?.let { player.playbackCallback?.onAdCountdown((it - currentTime).toInt()) }
      }
    }

    // At speed 2.0 the delay is 500 ms, so ticks stay one second apart in media time.
    playerListener.handler.postDelayed(
        this,
        (1000f / player.parameters.playbackSpeed).toLong()
    )
  }
}
