package com.belvodex.kktv.ui.page.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import account.AccountSession
import app.action.EpisodePlayTarget
import analytics.ButtonClickTracker
import analytics.VideoPlaybackTracker
import app.playback.AudioFocusManager
import ui.components.CustomTabsLauncher
import app.cast.CastPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.appindexing.FirebaseUserActions
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel.PlaybackInfo
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import app.playback2.BaseViewHolder
import app.learning.CastDisplayController
import helper.ControllerVisibilityHelper
import app.learning.DebugInfoOverlay
import app.learning.DownloadingToast
import app.learning.FullscreenController
import app.learning.LearningPanel
import app.learning.QualityToaster
import app.history.WatchHistoryManager
import app.media.AppIndexer
import playback2.PlaybackNotification
import offline.ui.DownloadObserverHub
import app.pip.PipController
import app.playback2.MediaSessionManager
import app.playback2.PlayPauseController
import app.playback2.PlaybackController

class NewPlayerActivity : CastActivity() {
  private var currentState: PlaybackInfo? = null
  private lateinit var playerView: PlayerView
  private var stopped = false
  private lateinit var transition: EpisodePlayTarget
  private val eventHub = MediaSessionManager()
  private lateinit var seekBar: CustomTickSeekBar
  private lateinit var textSubtitle: TextView
  private lateinit var audioFocusHelper: AudioFocusManager
  private var mediaHelper: VideoPlaybackTracker? = null
  private lateinit var playbackNotification: PlaybackNotification
  private var analytics3 = PlayPauseController()
  private lateinit var watermarkUIHelper: BaseViewHolder
  private lateinit var controllerVisibilityHelper: ControllerVisibilityHelper
  private var seekProgressHelper = CustomTabsLauncher()
  private lateinit var outputDetector: CastDisplayController
  private lateinit var pipHelper: PipController
  private lateinit var systemUIHelper: FullscreenController
  private lateinit var profileDebugHelper: DebugInfoOverlay
  private var lastPosition = Pair("", 0)
  private var heartbeatStarted = false
  private var player: AbstractPlayer? = null
  private lateinit var qualityChangeTipHelper: QualityToaster
  private lateinit var learningHelper: LearningPanel
  private lateinit var heartbeatHelper: PlaybackController
  private lateinit var mpdSourceTipHelper: DownloadingToast
  private var episodeId = ""
  private val analytics2 = ButtonClickTracker(ButtonClickTracker.Page.player)
  private val pipListener = PipListener()
  private val castSessionListener = CastSessionListener()
  private val castListener = PlayerCastListener()

  private enum class PlayerAction {
    FAST_FORWARD,
    REWIND,
    PLAY_PAUSE,
    SHOW_CONTROLLER,
    VOLUME,
    BRIGHTNESS,
    SEEK,
    NEXT_EPISODE
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> onBackPressed()
      R.id.profile -> profileDebugHelper!!.show(this)
      R.id.report -> showFeedback()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    // While in picture-in-picture the video keeps playing in the small window, so none of the
    // pause teardown below may run. When episodeId is non-empty, onResume skips its setup too, so
    // pause skips the matching teardown.
    if (pipHelper.isInPip() || episodeId.isNotEmpty()) {
      return
    }

    DownloadObserverHub.getInstance().removeObserver(downloadObserver)
    // The lock-screen notification is only for local playback; a cast session is controlled from
    // the receiver instead.
    if (player != null && player !is CastPlayer && currentState != null) {
      val position = player!!.position.toLong()
      playbackNotification.showPlayback(currentState!!.title, currentState!!.episode, position, eventHub.getSession()!!, transition)
    }

    audioFocusHelper.abandonFocus()
    eventHub.deactivateBelowN()

    if (player != null) {
      WatchHistoryManager.instance.updatePlayback(currentState!!.title, currentState!!.episode, player)
      // Remembers the episode id together with the position it was paused at.
      lastPosition = Pair(currentState!!.episode.id, player!!.position)
    }

    controllerVisibilityHelper.stopAutoHide()
    analytics3.onPause()
    mpdSourceTipHelper!!.cancelToast()
    qualityChangeTipHelper.cancel()
    // The Cast framework needs Google Play services. Any exception from it is dropped so the rest
    // of the pause teardown still runs.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
      try {
        CastContext.getSharedInstance(this)
          .getSessionManager()
          .removeSessionManagerListener(castSessionListener, CastSession::class.java)
      } catch (e: Exception) { }
    }

    seekProgressHelper.register()
    heartbeatHelper!!.stop()
    analytics2.unregister()
  }

  override fun onPictureInPictureModeChanged(
    inPip: Boolean,
    newConfig: Configuration
  ) {
    super.onPictureInPictureModeChanged(inPip, newConfig)
    val sizeRes = if (inPip) R.dimen.text_size_pip_subtitle else R.dimen.text_size_32_24
    val dimensionPixelSize = this.resources.getDimensionPixelSize(sizeRes)
    // Autosize range is one pixel wide, with unit 0 being TypedValue.COMPLEX_UNIT_PX. For a 48px
    // dimension the subtitle sizes between 47px and 48px in 1px steps.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textSubtitle, dimensionPixelSize - 1, dimensionPixelSize, 1, 0)

    if (player != null) {
      watermarkUIHelper.update(player!!.state, inPip)
    }

    // A picture-in-picture window that is dismissed stops the activity first and then reports
    // inPip = false. Finishing here keeps a closed window from leaving a hidden player behind.
    if (!inPip && stopped) {
      finish()
    }
  }


  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    profileDebugHelper?.prepareMenu(menu)
    return super.onPrepareOptionsMenu(menu)
  }

  override fun onResume() {
    // The playback notification shown in onPause is removed as soon as the player is back in the
    // foreground.
    playbackNotification.cancel2()
    super.onResume()
    stopped = false
    if (episodeId.isNotEmpty()) {
      return
    }
    if (!isCastConnected()) {
      audioFocusHelper.requestFocus()
    }

    // Premium or trial users, and episodes that are not AVOD, get their previous control
    // visibility back. Everyone else has the controls auto-hidden.
    if (AccountSession.sharedInstance.isPremiumOrTrial() || currentState?.episode?.isAvod != true) {
      if (player != null && mediaHelper != null) {
        mediaHelper!!.trackPlayingStartedIfPlaying(seekBar.progress, player)
      }
      controllerVisibilityHelper.reapplyVisibility()
    }
    else {
      controllerVisibilityHelper.setAutoHide(true)
      controllerVisibilityHelper.hideControls()
    }

    if (currentState != null) {
      eventHub.updateMetadata(this, currentState!!.title, currentState!!.episode)
    }
    analytics3.onResume(player)
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
      try {
        CastContext.getSharedInstance(this)
          .getSessionManager()
          .addSessionManagerListener(castSessionListener, CastSession::class.java)
      } catch (e: Exception) { }
    }

    if (currentState != null) {
      // The heartbeat is skipped for cast sessions and for downloaded episodes.
      if (!heartbeatStarted && !isCastConnected() && !App.offline.isDownloaded(currentState!!.episode.id)) {
        heartbeatHelper.start(currentState!!.playbackToken, currentState!!.deviceId, currentState!!.title.id, currentState!!.episode.id)
      }

    }
    seekProgressHelper.unregister()
    // Paired with the removal in onPause, so the observer is registered only while resumed.
    DownloadObserverHub.getInstance().addObserver(downloadObserver)
    analytics2.register()
  }

  override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    super.onSaveInstanceState(outState, outPersistentState)
    playbackNotification.cancel2()
  }

  override fun onStop() {
    if (currentState != null) {
      // Ends the watch action started in onPlaybackStarted.
      val action = AppIndexer.buildWatchAction(currentState!!.title, currentState!!.episode)
      if (action != null) {
        FirebaseUserActions.getInstance(this).end(action)
      }
    }
    super.onStop()
    // Read by onPictureInPictureModeChanged to finish once the picture-in-picture window closes.
    stopped = true
    eventHub.shutdown()
  }

  override fun onUserLeaveHint() {
    // Picture-in-picture is entered only for the local ExoPlayer while it is actually playing.
    // Cast playback has no local surface to shrink.
    if (pipHelper.isPipSupported() && player is KKTVExoPlayer && player!!.state == AbstractPlayer.PlayerState.PLAYING) {
      if (!pipHelper.isInPip()) {
        systemUIHelper.release()
        controllerVisibilityHelper.setAutoHide(true)
        controllerVisibilityHelper.hideControls()
        learningHelper.hide()
        val exoPlayer: KKTVExoPlayer? = player as? KKTVExoPlayer
        // No picture-in-picture while an ad is playing. The controls and learning panel are
        // already hidden by this point either way.
        if (exoPlayer != null && !exoPlayer.isAdPlaying()) {
          pipHelper.enterPipFromView(playerView)
        }
      }
    }
  }

  override fun onPlaybackStarted(sizeChanged: Boolean) {
    super.onPlaybackStarted(sizeChanged)
    // Indexing and title binding run only when episodeId is empty, the same condition that lets
    // onResume and onPause do their work.
    if (episodeId.isEmpty() && currentState != null) {
      outputDetector.detect()
      AppIndexer.updateEpisodeIndex(currentState!!.title, currentState!!.episode)
      var action = AppIndexer.buildWatchAction(currentState!!.title, currentState!!.episode)
      if (action != null) {
        FirebaseUserActions.getInstance(this).start(action)
      }

      controllerVisibilityHelper.bindTitle(currentState!!.title, currentState!!.episode, ::onSvodTipClick, ::onRemoveAdClick, ::onCloseClick)
      analytics2.setTitleAndEpisode(currentState!!.title, currentState!!.episode)
      refreshDownloadIcon()
    }
  }

  override fun lockLandscape() {
    // Sensor landscape follows the device between both landscape rotations but never goes to
    // portrait.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
  }

  override fun shouldObserveErrors(): Boolean {
    return false
  }

}
