package com.belvodex.kktv.ui.page.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.action.EpisodePlayTarget
import app.action.LoginAction
import account.AccountSession
import analytics.AdVideoTracker
import analytics.ButtonClickTracker
import analytics.VideoAnalytics
import analytics.VideoPlaybackTracker
import cast.CastPlayer
import app.childlock.ChildLockController
import dialog.AlertDialogFactory
import dialog.DialogButton
import app.playback3.EpisodeCompletionTracker
import guide.GuideTipsHelper
import app.learning.BrightnessIndicator
import helper.ControllerVisibilityHelper
import app.learning.DownloadingToast
import helper.GestureTutorialHelper
import helper.LearningHelper
import app.learning.LearningPanel
import helper.PlayControlHelper
import app.learning.PlayerOverlay
import app.learning.QualityChooser
import app.learning.QualityToaster
import app.learning.ScreenBrightnessController
import helper.SeekPreviewHelper
import app.learning.TrackChooser
import app.learning.VolumeIndicator
import network.NetworkStatusHelper
import app.playback2.PlaybackController
import playerevents.PlayerEventLogger
import playerevents.PlayerEventReporter
import app.dialog2.PromptDialogs
import resource.StringProvider as ResourceProvider
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.CastButtonEvent
import app.analytics2.PlaySource
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar

class NewPlayerActivity : CastActivity() {

    private lateinit var playerViewModel: PlayerViewModel
    private lateinit var transition: EpisodePlayTarget
    private var currentState: PlayerViewModel.PlaybackInfo? = null
    private lateinit var textTitle: TextView
    private lateinit var textEpisode: TextView
    private lateinit var imageDownloaded: ImageView
    private lateinit var seekBar: CustomTickSeekBar
    private var isPlaybackStarted = false
    private lateinit var textSubtitle: TextView
    private lateinit var textSecondSubtitle: TextView
    private var mediaHelper: VideoPlaybackTracker? = null
    private var adVideoTracker: AdVideoTracker? = null
    private lateinit var childLockController: ChildLockController
    private lateinit var textPosition: TextView
    private var player: AbstractPlayer? = null
    private lateinit var gestureTutorialHelper: GestureTutorialHelper
    private lateinit var guideTipsHelper: GuideTipsHelper
    private lateinit var brightnessIndicator: BrightnessIndicator
    private lateinit var playbackController: PlaybackController
    private lateinit var volumeIndicator: VolumeIndicator
    private lateinit var trackChooser: TrackChooser
    private lateinit var qualityChooser: QualityChooser
    private lateinit var playerOverlay: PlayerOverlay
    private lateinit var episodeCompletionTracker: EpisodeCompletionTracker
    private lateinit var controllerVisibilityHelper: ControllerVisibilityHelper
    private lateinit var seekPreviewHelper: SeekPreviewHelper
    private lateinit var qualityToaster: QualityToaster
    private lateinit var downloadingToast: DownloadingToast
    private lateinit var learningHelper: LearningHelper
    private lateinit var learningPanel: LearningPanel
    private lateinit var playerEventLogger: PlayerEventLogger
    private lateinit var screenBrightnessController: ScreenBrightnessController
    private var analytics3 = PlayerEventReporter()
    private var playControlHelper = PlayControlHelper()
    private var castTrigger = CallToSigningEvent.CallToSigningButton.UNKNOWN

    // cast output detected
    private fun onCastOutputDetected() {
        // Copied to a local so the type check below can smart-cast it.
        val castingPlayer = player
        // Only acts for a KKTVExoPlayer and while the activity is at least CREATED, so no dialog
        // is shown for a destroyed activity.
        if (castingPlayer is KKTVExoPlayer && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            castingPlayer.pausePlayback(VideoAnalytics.PlaybackEndReason.ERROR)
            val accountSession = AccountSession.getSharedInstance()
            // Premium or trial users get a notice where "got it" keeps them here and cancel closes
            // the player. Expired users get the upgrade prompt. Everyone else gets the sign-up
            // prompt.
            if (accountSession.isPremiumOrTrial()) {
                AlertDialogFactory.showSimpleDialog(this, "", getString(R.string.output_detected), DialogButton(getString(R.string.got_it), null), null, DialogButton(getString(R.string.cancel)) { _, _ -> finish() }, null, false)
            } else {
                val user = accountSession.user
                if (user?.role === User.Role.EXPIRED) {
                    PromptDialogs.showUpgradePrompt(
                            this,
                            null,
                            getString(R.string.non_vip_output_detected),
                            null,
                            null,
                            null,
                            null,
                            AccountEvents.PageSource.AVOD_CAST,
                            ButtonClickTracker.ButtonAction.remote_cast_to_upgrade
                    )
                } else {
                    // Set before the prompt, because the login callback reads castTrigger when the
                    // button is tapped.
                    castTrigger = CallToSigningEvent.CallToSigningButton.AVOD_CAST
                    PromptDialogs.showSignInPrompt(
                            this,
                            getString(R.string.play_zone_limit),
                            getString(R.string.sign_up_tip_chrome_cast),
                            null,
                            null,
                            { LoginAction().addCallback(CallToSigningEvent().withButtonPosition(castTrigger)).launchForResult(this@NewPlayerActivity, LoginAction.REQUEST_CODE) },
                            null,
                            null,
                            ButtonClickTracker.ButtonAction.vip_episode_to_sign_up
                    )
                }
            }
        }
    }

    private fun seekForward() {
        player?.let {
            var pos = it.position + playControlHelper.seekInterval * 1000
            // stay at least 3 seconds before the end
            if (pos >= it.duration - 3000) {
                pos = it.duration - 3000
            }
            // The result is never past the duration.
            pos = Math.min(it.duration, pos)
            it.seekTo(pos)
            // The seek bar is moved at once so it matches the seek target without waiting for a
            // player update.
            seekBar.progress = pos.toInt()
            learningHelper.scheduleSync()
        }
    }

    private fun togglePlaybackAndShowController() {
        updateControllerState()
        controllerVisibilityHelper.show()
    }

    private fun seekBackward() {
        player?.let {
            // Never goes below zero. With a position of 4000 ms and an interval of 10 s, the
            // target of -6000 becomes 0.
            val pos = Math.max(0, it.position - playControlHelper.seekInterval * 1000)
            it.seekTo(pos)
            seekBar.progress = pos.toInt()
            learningHelper.scheduleSync()
        }
    }

    private fun startPlayback() {
        // Values from currentState take precedence. The launch extras are used only when no state
        // is loaded yet.
        val title = currentState?.title ?: transition.title
        EpisodePlayTarget()
                .setTitle(title)
                .setEpisode(currentState?.episode ?: transition.episode)
                .setVipRestricted(false)
                .setEpisodeIndex(if (player != null) player!!.position else -1)
                .setTrialEnabled(true)
                .setLocation(PlaySource.UNKNOWN)
                .launch(this)
    }

    private fun showPlaybackError() {
        // Shows the DRM message when online and the network message when offline.
        val errorMsg = getString(if (NetworkStatusHelper.getInstance().isOnline) R.string.drm_error else R.string.network_not_available_error)
        AlertDialogFactory.showSimpleDialog(this, "", errorMsg,
                DialogButton(getString(R.string.retry_playback)) { _, _ -> startPlayback() },
                null,
                DialogButton(getString(R.string.cancel)) { _, _ -> finish() },
                { finish() },
                true)
    }

    private fun showLivePermissionDenied() {
        AlertDialogFactory.showSimpleDialog(this, null, getString(R.string.live_permission_denied_description),
                DialogButton(getString(R.string.confirm)) { _, _ -> finish() },
                null, null, null, false)
    }

    /**
     * Does nothing to the player unless it is PLAYING or PAUSED. Animation is turned off on every
     * call, even with no player.
     */
    private fun updateControllerState(showGuideTips: Boolean = true) {
        player?.let {
            if (it.state === AbstractPlayer.PlayerState.PLAYING || it.state === AbstractPlayer.PlayerState.PAUSED) {
                // The gesture hint is not shown while learning mode is active.
                if (!learningHelper.isLearningActive) {
                    gestureTutorialHelper.showHint(player)
                }
                if (player?.state === AbstractPlayer.PlayerState.PLAYING) {
                    player?.togglePlayback()
                    if (showGuideTips) {
                        guideTipsHelper.show(supportFragmentManager)
                    }
                } else {
                    player?.play()
                    // The start is tracked from the seek bar position, not from the player.
                    mediaHelper?.trackPlayingStarted(player!!, seekBar.progress)
                }
            }
        }
        analytics3.setAnimateEnabled(false)
    }

    private fun stopCastSession() {
        // Without a loaded state there is nothing to relaunch, so the whole step is skipped.
        if (currentState != null) {
            player?.let {
                // Pausing comes first so the saved offset and the stop event use a settled
                // position.
                it.pausePlayback(VideoAnalytics.PlaybackEndReason.ERROR)
                if (it.state === AbstractPlayer.PlayerState.PLAYING || it.state === AbstractPlayer.PlayerState.PAUSED) {
                    // The offset is saved only from a started session, so startPlayback resumes
                    // from there. It is taken from the seek bar.
                    currentState!!.episode.offset = seekBar.progress
                }
                if (it is KKTVExoPlayer) {
                    mediaHelper?.trackPlayingStopped(it, seekBar.progress, VideoAnalytics.PlaybackEndReason.CAST, null)
                }
                // After release the field is cleared so later calls that use player?. skip the
                // dead instance.
                it.release()
                player = null
                gestureTutorialHelper.hideHints()
            }
            startPlayback()
        }
    }

    private fun updateDownloadedIcon() {
        // Requires currentState to be loaded.
        if (App.offline.isDownloaded(currentState!!.episode.id)) {
            imageDownloaded.visibility = View.VISIBLE
            // A download with an expired license shows a different icon than a valid one.
            if (App.offline.isLicenseExpired(currentState!!.episode.id)) {
                imageDownloaded.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
            } else {
                imageDownloaded.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.img_downloaded))
            }
        } else {
            imageDownloaded.visibility = View.GONE
        }
    }

    private fun setSubtitleBackground(enabled: Boolean) {
        // Both subtitle lines always share one background. A cast player is also told, so its own
        // rendering matches.
        val resId = if (enabled) R.drawable.shape_black_b3_radius_4dp else R.color.transparent
        textSubtitle.setBackgroundResource(resId)
        textSecondSubtitle.setBackgroundResource(resId)
        (player as? CastPlayer)?.setSubtitleBackgroundEnabled(enabled)
    }

    fun reportPlayerOpen() {
        // The event is only reported when both title and episode are known.
        if (transition.title != null && transition.episode != null) {
            val castButtonEvent = CastButtonEvent()
            castButtonEvent.setTitleAndEpisode(transition.title, transition.episode)
            castButtonEvent.trackLocation(CastButtonEvent.CastButtonLocation.PLAYER)
        }
    }

    private enum class PlayerAction {
        FAST_FORWARD, REWIND, PLAY_PAUSE, SHOW_CONTROLLER, VOLUME, BRIGHTNESS, SEEK, NEXT_EPISODE
    }
}
