/*
 * Routes player callbacks for the player screen into that screen's helpers, dialogs and settings.
 * Error callbacks branch by error type: network errors go to the base class, and so do DRM or
 * decoder failures on episodes that are not downloaded; an invalid-DRM failure first retries once
 * with PlayReady enabled; a downloaded episode re-syncs its licenses when online; the remaining
 * types show a dialog that releases the player and finishes the screen. The prepared, error and
 * seek paths read `activity.currentState` with `!!`, so it must be set before those callbacks
 * arrive.
 */
package com.belvodex.kktv.ui.page.activity

import android.content.DialogInterface
import android.view.View
import account.AccountSession
import app.cast.CastPlayer
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer.ErrorType
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer.PlayerState
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import dialog.AlertDialogFactory
import dialog.DialogButton
import app.history.QualityPreference
import app.history.WatchHistoryManager
import app.media.EpisodeLocator
import network.NetworkStatusHelper
import app.playback.PlaybackGuardActivity
import settings.AppSettings

/**
 * Player listener of [NewPlayerActivity]: updates its helpers and UI on player events.
 */
class PlayerListener(private val activity: NewPlayerActivity) : PlaybackGuardActivity() {

    override fun onPlaybackError(type: ErrorType?, code: Int, msg: String?, ex: Exception?) {
        // A null `type` matches no enum entry and takes the `else` branch.
        when (type) {
            ErrorType.NET -> super.onPlaybackError(type, code, msg, ex)
            ErrorType.INVALID_DRM -> {
                val playbackPreferences = AppSettings.getInstance()!!.playbackPreferences
                // The flag is stored in playback preferences, so only the first INVALID_DRM turns
                // PlayReady on and restarts playback. A second one, with the flag already set,
                // shows the dialog instead of retrying again.
                if (!playbackPreferences.isPlayReadyEnabled) {
                    playbackPreferences.setPlayReadyEnabled(true)
                    activity.startPlayback()
                } else {
                    // The error code is inserted into the format string as text, so code 403
                    // yields the message with "403" in it.
                    val childMsg = String.format(activity.getString(R.string.playback_error), code.toString())
                    val confirmBtn = DialogButton(
                        activity.getString(R.string.confirm_player_fail)
                    ) { dialog, _ ->
                        getPlayer()?.release()
                        // Each exit path releases the player before `finishActivity` closes both
                        // the dialog and the screen.
                        finishActivity(activity, dialog)
                    }
                    val reportBtn = DialogButton(
                        activity.getString(R.string.playback_report)
                    ) { dialog, _ ->
                        getPlayer()?.release()
                        // The feedback form is opened before the screen finishes.
                        activity.openFeedbackForm()
                        finishActivity(activity, dialog)
                    }

                    // Arguments: an empty title, the message, confirm as the first button, no
                    // middle button and report as the last. The lambda after the buttons does the
                    // same release and finish as the buttons.
                    AlertDialogFactory.showSimpleDialog(
                        activity,
                        "",
                        childMsg,
                        confirmBtn,
                        null,
                        reportBtn,
                        { dialog ->
                            getPlayer()?.release()
                            finishActivity(activity, dialog)
                        },
                        true
                    )
                }
            }
            // For an episode that is not downloaded, both types go to the base class as DECODER
            // with code 1, whatever the original type and code were.
            ErrorType.DRM, ErrorType.DECODER -> {
                val offline = App.offline
                // The safe calls pass a null id when there is no state or episode.
                val downloaded = offline.isDownloaded(activity.currentState?.episode?.id)
                if (!downloaded) {
                    super.onPlaybackError(ErrorType.DECODER, 1, msg, ex)
                } else {
                    if (NetworkStatusHelper.getInstance().isOnline) {
                        App.offline.syncLicenses()
                    } else {
                        showDrmErrorDialog()
                    }
                }
            }
            else -> {
                // Other types, including null, use the drm_error text and a single confirm button.
                val childMsg = String.format(getActivity().getString(R.string.drm_error), code.toString())
                AlertDialogFactory.showSimpleDialog(
                    getActivity(),
                    "",
                    childMsg,
                    DialogButton(
                        getActivity().getString(R.string.confirm_player_fail)
                    ) { dialog, _ ->
                        getPlayer()?.release()
                        finishActivity(getActivity(), dialog)
                    },
                    null,
                    null,
                    { dialog ->
                        getPlayer()?.release()
                        finishActivity(getActivity(), dialog)
                    },
                    true
                )
            }
        }
    }

    override fun onVideoFormatChanged(bitrate: Long, height: Long) {
        // Debug stats are updated on every format change.
        activity.profileDebugHelper.setStats(
            bitrate, height
        )

        // The quality-change tip runs only when the controller is not pinned visible and the user
        // picked a fixed quality rather than AUTO.
        if (!activity.keepControllerVisible && activity.qualityRecord.quality != QualityPreference.Quality.AUTO) {
            activity.qualityChangeTipHelper.onSpeedUpdate(bitrate, height)
        }
    }

    override fun onPrepared() {
        super.onPrepared()
        // The recommendation helper is reset only while a Cast session is connected.
        if (activity.isCastConnected) {
            activity.recommendHelper.reset()
        }

        // This throws if `currentState` is null.
        activity.recommendEndHandler.showEndRecommend(
            activity,
            getPlayer(),
            activity.recommendHelper,
            activity.currentState!!.title,
            activity.currentState!!.episode
        )

        // The learning helper is reset after the end recommendation is set up.
        activity.learningHelper.reset()
    }

    override fun onCompleted() {
        // When playback completes, the Cast session is stopped.
        activity.stopCastSession()
    }

    override fun onError() {
        super.onError()
        val downloaded = App.offline.isDownloaded(activity.currentState!!.episode.id)
        // This is false when the player is null or is not a KKTVExoPlayer.
        val isKKTVPlayer = (getPlayer() as? KKTVExoPlayer) != null
        if (isKKTVPlayer)
            activity.mpdSourceTipHelper.showDownloadingWarning(activity, activity.currentState!!.episode)
        activity.controllerVisibilityHelper.apply {
            // Input is locked only for live content. A missing title gives false.
            setInputLocked(activity.currentState?.title?.isLiveContent == true)
            // The casting flag follows the Cast connection.
            setCasting(activity.isCastConnected)
            // Ad mode is on only when a KKTVExoPlayer reports that an ad is playing.
            setAdMode((getPlayer() as? KKTVExoPlayer)?.adPlaying == true)
        }

        // This throws if there is no player.
        activity.seekUIHelper?.setDuration(getPlayer()!!.duration)
        activity.progressBar.visibility = View.GONE

        // The last argument tells the helper whether playback goes through a CastPlayer.
        activity.qualityChooseHelper.setup(
            activity, activity.currentState!!.episode, activity.findViewById<View>(R.id.player_view),
            activity.window, downloaded, getPlayer() is CastPlayer
        )

        val episodeLocator = EpisodeLocator(
            activity.currentState!!.title, activity.currentState!!.episode
        )
        // A negative season is skipped, because it would be an invalid index into `serials`.
        if (episodeLocator.season >= 0) {
            val subtitleNotSysnc = activity.currentState!!.title.serials[episodeLocator.season].subtitleNotSysnc
            // More than one subtitle URL counts as a local file, so 2 URLs give true and 1 gives
            // false.
            val isLocalFileAvailable = activity.currentState!!.episode.subtitleUrls.size > 1
            activity.learningHelper.updateCues(
                downloaded, subtitleNotSysnc, isLocalFileAvailable, activity.currentState!!.title.isLiveContent
            )
        }

        activity.playbackSpeedChooseHelper.bindViews(
            activity, activity.findViewById<View>(R.id.player_view),
            activity.window, getPlayer() is CastPlayer
        )

        // Guests get a per-title history counter, keyed by title id.
        if (AccountSession.getSharedInstance().isGuest()) {
            AppSettings.getInstance()!!.themeSettings.incrementGuestHistory(activity.currentState!!.title.id)
        }
        // Playback has started: the screen binds the title and indexes the episode.
        activity.onPlaybackStarted(false)
    }

    override fun onProgress(position: Int, bufferedPosition: Int, duration: Int) {
        // While the controller is pinned visible, or when there is no player, progress updates
        // change nothing.
        if (activity.keepControllerVisible) {
            return
        }

        if (getPlayer() == null) {
            return
        }

        val seekBar = activity.seekBar
        seekBar.progress = position
        activity.seekBar.secondaryProgress = bufferedPosition
        activity.seekBar.max = duration
        // The recommendation helper tracks progress only while casting. Both values are widened to
        // Long.
        if (activity.isCastConnected) activity.recommendHelper.onProgress(position.toLong(), duration.toLong())
        activity.eventHub.updatePlaybackState(getPlayer()!!.state, getPlayer()!!.position.toLong())

        // Completion is tracked only when both the player and the tracker exist.
        if (activity.player != null && activity.completionTracker != null) {
            activity.completionTracker!!
                .onProgress(position, duration, activity.currentState!!.title, activity.currentState!!.episode)
        }

        val kktvPlayer = getPlayer() as? KKTVExoPlayer
        if (kktvPlayer != null && !kktvPlayer.adPlaying) {
            // On a non-ad KKTVExoPlayer, a position past the duration (for example 120500 against
            // 120000) re-runs `onPrepared`. That call sets up the end recommendation again and
            // resets the learning helper.
            if (position > duration) {
                onPrepared()
            }
        }

        // This uses integer division, so a position of 61999 becomes 61.
        activity.learningHelper.checkRepeatSection(
            position / 1000,
            ProgressUpdateCallback(this, activity)
        )
    }

    override fun onSeekStarted() {
        super.onSeekStarted()
        // The progress bar is hidden when a seek starts and shown again in `onSeekFinished`.
        activity.progressBar.visibility = View.GONE
        val kktvPlayer = getPlayer() as? KKTVExoPlayer
        if (kktvPlayer != null) {
            if (!kktvPlayer.adPlaying) {
                // The watermark is bound only outside ads. It is told to hide when the episode UI
                // is showing or the screen is in picture-in-picture.
                activity.watermarkUIHelper.bindState(
                    getPlayer()!!.state,
                    activity.playerEpisodeUIHelper.isShowing || activity.pipHelper.isInPip
                )
            }
        }
        // Watch progress is saved at every seek start. This throws if `currentState` is null.
        WatchHistoryManager.getInstance()
            .recordProgress(activity.currentState!!.title, activity.currentState!!.episode, getPlayer())
    }

    override fun onSeekFinished() {
        super.onSeekFinished()
        activity.progressBar.visibility = View.VISIBLE
    }

    override fun onStateChanged(oldState: PlayerState, newState: PlayerState) {
        super.onStateChanged(oldState, newState)

        // Both helpers and the event hub receive the previous state, not the new one.
        activity.playerEpisodeUIHelper.onPlaybackResumed(oldState)
        activity.gestureTutorialHelper.onPlaybackState(oldState)

        if (getPlayer() != null) {
            activity.eventHub.updatePlaybackState(oldState!!, getPlayer()!!.position.toLong())
            // Leaving PLAYING outside an ad schedules a learning-helper sync.
            if (oldState == PlayerState.PLAYING) {
                val kktvPlayer = getPlayer() as? KKTVExoPlayer
                if (kktvPlayer != null && !kktvPlayer.adPlaying) {
                    activity.learningHelper.scheduleSync()
                }
            }
        }
    }

    /**
     * Buffering events change nothing here.
     */
    override fun onBuffering() {
    }

    override fun onAdCountdown(countdown: Int) {
        // Without a subtitle view there is nothing to update.
        val textView = activity.textSubtitle ?: return
        // The view is visible only while the countdown is positive: 5 shows it and 0 hides it. The
        // text is set in both cases.
        textView.visibility = if (countdown > 0) View.VISIBLE else View.GONE
        textView.text = String.format(
            activity.getString(R.string.ad_playback_countdown), countdown
        )
    }

    /**
     * Shown for a downloaded episode with a DRM or decoder error while offline. Retry re-syncs
     * licenses if the device has come online, and otherwise restarts playback. Cancel releases the
     * player and finishes. The trailing lambda finishes without releasing the player.
     */
    private fun showDrmErrorDialog() {
        AlertDialogFactory.showSimpleDialog(
            getActivity(),
            "",
            getActivity().getString(R.string.offline_drm_error),
            DialogButton(
                getActivity().getString(R.string.retry_playback),
                DialogInterface.OnClickListener { _, _ ->
                    if (NetworkStatusHelper.getInstance().isOnline) {
                        App.offline.syncLicenses()
                    } else {
                        restartPlayback()
                    }
                }),
            null,
            DialogButton(
                getActivity().getString(R.string.cancel_playback),
                DialogInterface.OnClickListener { dialog, _ ->
                    getPlayer()?.release()
                    finishActivity(getActivity(), dialog)
                }),
            { dialog ->
                finishActivity(getActivity(), dialog)
            },
            true
        )
    }
}
