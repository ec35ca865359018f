/*
 * Waits five seconds, then on the main thread discards the ad break if playback is within one
 * second of the ad's end. Any exception, including cancellation, just ends the coroutine.
 */
package com.belvodex.kktv.sharelibrary.library.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal suspend fun KKTVExoPlayer.adProgressCoroutine() {
  try {
    delay(5000L)

    val progress = adsManager?.adProgressInfo ?: return
    withContext(Dispatchers.Main) {
      // With a duration of 30.0 and a time of 29.4, the gap is 0.6, so the break is discarded.
      if (abs(progress.duration - progress.currentTime) < 1.0) {
        adsManager?.discardAdBreak()
      }
    }
  } catch (ex: Exception) {
    // Suppress exceptions in Ad and force coroutine to stop
  }
}
