package com.belvodex.kktv.sharelibrary.library.player

import android.app.Activity
import analytics.VideoPlaybackTracker.PlaybackEndReason
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import listener.ListenerHolder

abstract class AbstractPlayer : ListenerHolder<AbstractPlayer.PlayerListener>() {
  abstract val state: PlayerState
  abstract val duration: Int
  abstract val position: Int
  abstract val url: String
  abstract val playbackSpeed: Double

  /**
   * "https" also starts with "http", so both count as HTTP; an empty url is never treated as
   * non-HTTP.
   */
  val isNonHttpSource: Boolean get() = url.isNotEmpty() && !url.startsWith("http")

  abstract fun setContent(title: Title, episode: Episode?)
  abstract fun play()
  abstract fun seekTo(position: Int)
  /**
   * A null reason is allowed and is the default.
   */
  abstract fun pausePlayback(reason: PlaybackEndReason? = null)
  abstract fun resume()
  abstract fun stopPlayback()
  abstract fun attachActivity(activity: Activity)
  abstract fun startPlayback()
  abstract fun setLicenseUrl(licenseUrl: String)
  abstract fun setStreamUrl(streamUrl: String)
  abstract fun setSubtitleUrl(subtitleUrl: String)
  abstract fun release()

  enum class PlayerState {
    UNKNOWN,
    INITIALIZING,
    PLAYING,
    PAUSED,
    STOPPED
  }

  enum class ErrorType {
    UNKNOWN,
    DRM,
    INVALID_DRM,
    MPD,
    NET,
    URL,
    SECURE,
    ILLEGAL,
    DECODER,
    HTTP
  }

  interface PlayerListener {
    fun onStateChanged(oldState: PlayerState, newState: PlayerState)
    fun onProgress(position: Int, buffered: Int, duration: Int)
    fun onCompleted()
    fun onBuffering()
    fun onPause()
    fun onResume()
    fun onSeekStarted()
    fun onSeekFinished()
    fun onError()
    fun onPrepared()
  }
}
