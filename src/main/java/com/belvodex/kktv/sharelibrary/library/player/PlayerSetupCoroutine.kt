/*
 * Builds the ExoPlayer for a KKTVExoPlayer and wires it up with volume, audio attributes,
 * listeners, subtitle output and playback speed. It then attaches the player view unless the scope
 * has been cancelled. Subtitle cues reach subtitleListener as one primary line through
 * updateSubtitles. trackSelector must be set before the call, because it is force-unwrapped.
 */
package com.belvodex.kktv.sharelibrary.library.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.util.EventLogger
import app.subtitle.SubtitleRenderersFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@Suppress("TooGenericExceptionCaught")
internal suspend fun KKTVExoPlayer.playerSetupCoroutine(
  renderersFactory: SubtitleRenderersFactory,
  scope: CoroutineScope
) {
  exoPlayer = ExoPlayerFactory.newSimpleInstance(
      context2,
      renderersFactory,
      trackSelector!!,
      drmManager
  )

  eventLogger?.setPlayer(exoPlayer)

  if (parameters.volumeEnabled) {
    updateVolume()
  }

  val audioAttributes =
      AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE)
          .build()
  // The second argument decides whether ExoPlayer handles audio focus itself.
  exoPlayer!!.setAudioAttributes(audioAttributes, parameters.handleAudioFocus)

  playerListener = this.PlayerListener()

  exoPlayer!!.also {
    it.addListener(playerListener!!)
    it.addAnalyticsListener(EventLogger(trackSelector))
    it.addTextOutput { cues -> updateSubtitles(cues) }
  }

  // The speed comes from parameters and the pitch stays at 1, so voices keep their pitch at other
  // speeds.
  exoPlayer!!.setPlaybackParameters(PlaybackParameters(parameters.playbackSpeed, 1F))

  try {
    // A cancelled scope throws here and skips view setup; the catch swallows that as well as any
    // attach failure.
    scope.ensureActive()
    setupPlayerView()
  } catch (ex: Exception) {
    // Cancellation and attach failures are ignored
  }
}

private fun KKTVExoPlayer.updateSubtitles(cues: List<Cue>) {
  subtitleListener?.let {
    // Only the first cue is shown; an empty list sends "" so the line clears. A cue with null text
    // also sends "".
    val primary = if (cues.isNotEmpty()) cues[0].text?.toString() ?: "" else ""
    it.onPrimarySubtitle(primary)
  }
}
