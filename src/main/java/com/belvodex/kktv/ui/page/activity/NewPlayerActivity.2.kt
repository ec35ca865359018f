package com.belvodex.kktv.ui.page.activity

import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerObserverRegistry
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import analytics.AdVideoTracker
import analytics.ButtonClickTracker
import analytics.ContextTracker
import analytics.VideoPlaybackTracker
import app.api.ApiRequest
import app.cast.CastPlayer
import app.dialog2.PromptDialogs
import api.ApiError
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import extensions.getMaxVolume
import extensions.setVolume
import app.feedback.FeedbackCategory
import guide.GuideTipsHelper
import app.history.QualityPreference
import app.history.WatchHistoryManager
import app.learning.CastDisplayController
import app.learning.EpisodeListPanel
import app.learning.FullscreenController
import app.learning.LearningPanel
import app.learning.NextEpisodeController
import app.learning.PlaybackSpeedPopup
import app.learning.PlayerGestureListener
import app.learning.PlayerOverlay
import app.learning.PlayerViewHolder
import app.learning.QualityChooser
import app.learning.QualityToaster
import app.learning.ScreenBrightnessController
import app.learning.SeekController
import app.learning.SeekControls
import app.learning.SeekControls2
import app.learning.TrackChooser
import learning.VolumeController
import app.learning.VolumeIndicator
import app.media.ThumbnailPreview
import network.NetworkStatusHelper
import page.PlayerPageHelper
import app.pip.PipController
import app.playback2.PlayPauseController
import app.playback2.PlaybackController
import app.playback2.PlaybackErrorHandler

/**
 * 新版播放器頁面：整合手勢、播放狀態、清晰度與廣告流程。
 */
class NewPlayerActivity : CastActivity() {
    /**
     * Taps and buttons consult isActionEnabled with one of these values before acting.
     */
    private enum class PlayerAction { FAST_FORWARD, REWIND, PLAY_PAUSE, SHOW_CONTROLLER, VOLUME, BRIGHTNESS, SEEK, NEXT_EPISODE }

    private lateinit var pageHelper: PlayerPageHelper
    private lateinit var playerViewHolder: PlayerViewHolder
    private lateinit var playerEpisodeUIHelper: EpisodeListPanel
    private lateinit var playerView: PlayerView
    private lateinit var progressLoading: ProgressBar
    private lateinit var textSubtitle: TextView
    private lateinit var imageCover: ImageView
    private lateinit var textSecondSubtitle: TextView
    private lateinit var seekBar: CustomTickSeekBar
    private var keepControllerVisible = false
    private lateinit var textVolume: TextView
    private var isReleased = false
    private lateinit var textBrightness: TextView
    private lateinit var contextTracker: ContextTracker
    private var adVideoTracker: AdVideoTracker? = null
    private var thumbnailPreview: ThumbnailPreview? = null
    private var isPlaybackStarted = false
    private var player: AbstractPlayer? = null
    private lateinit var qualityRecord: QualityPreference
    private lateinit var pipHelper: PipController
    private lateinit var guideTipsHelper: GuideTipsHelper
    private lateinit var playerOverlay: PlayerOverlay
    private var volumeIndicator: VolumeIndicator? = null
    private var volumeController: VolumeController? = null
    private var brightnessController: ScreenBrightnessController? = null
    private lateinit var qualityChooseHelper: QualityChooser
    private lateinit var qualityChangeTipHelper: QualityToaster
    private lateinit var mediaTrackChooseHelper: TrackChooser
    private lateinit var learningHelper: LearningPanel
    private lateinit var nextEpisodeController: NextEpisodeController
    private lateinit var playbackController: PlaybackController

    private var analytics3 = PlayPauseController()
    private var playControlHelper = SeekControls2()
    private var seekControls = SeekControls()
    private var lastPlayPosition = Pair<String, Int>("", 0)
    private var episodeId: String = ""
    private var castTrigger: CallToSigningEvent.CallToSigningButton = CallToSigningEvent.CallToSigningButton.UNKNOWN
    private val analytics2 = ButtonClickTracker(ButtonClickTracker.Page.player)

    /**
     * When the registry reports active, the player retries; becoming inactive does nothing.
     */
    private val playerObserver =
        object : PlayerObserverRegistry.Observer {
            override fun onActive() {
                player?.retry()
            }

            override fun onInactive() {
            }
        }

    private val outputDetectorListener =
        CastDisplayController.DisplayListener {
            onCastOutputDetected()
        }
    private val adsListener =
        object : KKTVExoPlayer.AdsListener {
            override fun onAdStarted(
                adType: String,
                ad: Ad?,
            ) {
                adVideoTracker?.trackStarted(adType, ad)
                // The skip control is hidden unless the ad is known and skippable; a null ad
                // counts as not skippable.
                controllerVisibilityHelper.setAdMode(inAd = true, hideSkip = !(ad != null && ad.isSkippable))
                // Assumes player is non-null whenever ad callbacks fire.
                watermarkUIHelper.bindState(player!!.getState(), true)
            }

            override fun onAdTagReady(adUri: Uri) {
                adVideoTracker?.trackRequestSent("preroll", adUri.toString())
            }

            override fun onContentResumed(
                adType: String,
                reason: String,
                duration: Int,
                position: Int,
            ) {
                // 自動畫質時改為 LD
                if (qualityRecord.quality == QualityPreference.Quality.AUTO) {
                    val exoPlayer = player as? KKTVExoPlayer
                    if (exoPlayer != null) {
                        val quality = QualityPreference.Quality.LD
                        qualityRecord.quality = quality
                        exoPlayer.selectVideoQuality(getResolutionIndex(quality))
                        qualityChooseHelper.updateLabel()
                    }
                }
                learningHelper.scheduleSync()
                // The watermark is treated as visible while the controls are shown or the activity
                // is in picture-in-picture.
                watermarkUIHelper.bindState(
                    player!!.getState(),
                    playerEpisodeUIHelper.isControlsVisible() || pipHelper.isInPip(),
                )
                // The content resume is reported as an ad stop with no Ad object, through the same
                // tracker call as onAdInteraction.
                onAdInteraction(adType, reason, duration, position, null)
                controllerVisibilityHelper.setAdMode(inAd = false)
                invalidateOptionsMenu()
            }

            override fun onAdInteraction(
                adType: String,
                reason: String,
                duration: Int,
                position: Int,
                ad: Ad?,
            ) {
                adVideoTracker?.trackStopped(adType, reason, duration.toLong(), position, ad)
            }

            // Cue points arrive in seconds and ticks take milliseconds, so 12.5 becomes 12,500. A
            // null list adds nothing.
            override fun onAdCuePointsChanged(list: List<Float>?) {
                if (list != null) {
                    for (time in list) {
                        seekBar.addTick(
                            CustomTickSeekBar.Tick(
                                (time * 1000).toLong(),
                                getDrawable(R.drawable.block_ads_hint) as Drawable,
                                -1,
                                true,
                            ),
                        )
                    }
                }
            }

            override fun onAdBreakStarted(adType: String) {
                invalidateOptionsMenu()
                controllerVisibilityHelper.setAdMode(inAd = true)
                adVideoTracker?.trackAdBreakStarted(adType)
            }

            // Ad errors are not handled here.
            override fun onAdError(
                adType: String,
                errorEvent: AdErrorEvent,
            ) {
            }
        }

    private val gestureListener = PlayerListener()

    private val viewModelListener =
        PlayPauseController.PlayPauseListener {
            onPlayPauseChanged()
        }

    private val controlsListener =
        object : EpisodeListPanel.PanelCallback {
            // With a player present, leaving via the episode panel is reported as a LEAVE stop at
            // the seek bar's position.
            override fun onEpisodeAction() {
                if (player != null) {
                    playbackReporter?.trackPlayingStopped(
                        player,
                        seekBar.progress,
                        VideoPlaybackTracker.PlaybackEndReason.LEAVE,
                        null,
                    )
                }
            }

            // Only KKTVExoPlayer is stopped, and the controller is kept from auto-hiding.
            override fun onPlayRequested() {
                if (player is KKTVExoPlayer) {
                    player?.stopPlayback()
                    controllerVisibilityHelper.setAutoHide(false)
                }
            }

            // Playback resumes only if it was PLAYING when the panel opened. Auto-hide comes back
            // only for KKTVExoPlayer, matching show() and onPlayRequested.
            override fun onPanelHidden(stateWhenShow: AbstractPlayer.PlayerState) {
                if (player is KKTVExoPlayer) {
                    textSubtitle.visibility = View.VISIBLE
                    if (stateWhenShow == AbstractPlayer.PlayerState.PLAYING) {
                        player?.startPlayback()
                        playbackReporter?.trackPlayingStarted(player!!, seekBar.progress)
                    }
                }
                controllerVisibilityHelper.setPinned(false)
                if (player is KKTVExoPlayer) {
                    controllerVisibilityHelper.setAutoHide(true)
                }
                controllerVisibilityHelper.setAdMode()
                // The current position is passed on so recommendations resync after the panel
                // closes.
                recommendHelper.onProgress(seekBar.progress.toLong(), seekBar.max)
            }

            // Progress is recorded before stopPlayback so the saved position is the one the user
            // left at. It assumes playItem is set whenever a KKTVExoPlayer exists.
            override fun show() {
                if (player is KKTVExoPlayer) {
                    textSubtitle.visibility = View.GONE
                    WatchHistoryManager.getInstance().recordProgress(playItem!!.getTitle(), playItem!!.getEpisode(), player)
                    player?.stopPlayback()
                }
                controllerVisibilityHelper.setPinned(true)
                controllerVisibilityHelper.setAutoHide(false)
            }
        }
    /**
     * Online, the action runs through runChildLockGuard; offline, through promptChildLock.
     */
    private val seekListener =
        object : KKTVExoPlayer.ReadyCallback {
            override fun runWhenReady(action: () -> Unit) {
                if (NetworkStatusHelper.getInstance().isOnline) {
                    gestureListener.runChildLockGuard { action() }
                } else {
                    gestureListener.promptChildLock { action() }
                }
            }
        }

    private val timerListener =
        object : KKTVExoPlayer.SubtitleListener {
            // Empty text or active learning mode hides the line. The text is still assigned so the
            // view is current when it becomes visible again.
            override fun onPrimarySubtitle(text: String) {
                textSubtitle.visibility =
                    if (text.isNotEmpty() && !learningHelper.isLearningActive()) View.VISIBLE else View.GONE
                textSubtitle.text = text
                // A non-empty primary line advances the secondary cue in the learning panel. The
                // secondary callback advances the primary cue in the same crossed way.
                if (text.isNotEmpty()) {
                    learningHelper.advanceSecondaryCue()
                }
            }

            override fun onSecondarySubtitle(text: String) {
                // The line shows only when a secondary language is chosen, the text is non-empty,
                // and learning mode is off.
                textSecondSubtitle.visibility =
                    if (mediaTrackChooseHelper.getSecondarySubtitle().isNotEmpty() && text.isNotEmpty() &&
                        !learningHelper.isLearningActive()
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                textSecondSubtitle.text = text
                if (text.isNotEmpty()) {
                    learningHelper.advancePrimaryCue()
                }
            }
        }

    private val controlListener =
        object : TrackChooser.TrackListener {
            // The play state must be captured before stopPlayback; otherwise onDismiss would
            // always read a paused state and never resume.
            override fun onMenuOpen() {
                if (player != null) {
                    mediaTrackChooseHelper.setPlayState(player!!.getState()!!)
                    player?.stopPlayback()
                    playbackReporter?.trackSubtitlesMenuShown(seekBar.progress)
                }
            }

            override fun onAutoChanged(isAuto: Boolean) {
                val currentPlayer = player
                if (currentPlayer != null) {
                    playbackReporter?.trackSubtitlesBackgroundChanged(currentPlayer.getPosition(), isAuto)
                }
                updateSubtitleBackground(isAuto)
            }

            override fun onAudioChanged(currentLang: String) {
                player?.setAudioLanguage(currentLang)
            }

            // On a CastPlayer the primary language is sent again alongside the secondary change.
            // onSubtitleChanged does the reverse.
            override fun onSecondarySubtitleChanged(
                currentSecondLang: String,
                switchedSecondLang: String,
            ) {
                player?.setSecondSubtitleLanguage(switchedSecondLang)
                if (player is CastPlayer) {
                    player?.setSubtitleLanguage(mediaTrackChooseHelper.getSubtitle())
                }
            }

            override fun onSubtitleChanged(
                currentLang: String,
                switchedLang: String,
            ) {
                player?.setSubtitleLanguage(switchedLang)
                if (player is CastPlayer) {
                    player?.setSecondSubtitleLanguage(mediaTrackChooseHelper.getSecondarySubtitle())
                }
            }

            override fun onDismiss() {
                // Resumes only when the menu was opened during playback, using the state saved in
                // onMenuOpen.
                if (player != null && mediaTrackChooseHelper.getPlayState() == AbstractPlayer.PlayerState.PLAYING) {
                    player?.startPlayback()
                    playbackReporter?.trackPlayingStarted(player!!, seekBar.progress)
                }
            }
        }

    private val gestureListener2 =
        object : PlayerGestureListener.GestureCallback {
            // While controls are visible, ending a drag only re-arms the controller; the seek is
            // stopped only when they are hidden.
            override fun onHorizontalEnd() {
                if (controllerVisibilityHelper.isControlsVisible()) {
                    controllerVisibilityHelper.setAdMode()
                    return
                }
                seekController?.stopSeek()
            }

            // A visible seek layout turns a single tap into a zoned tap, like a double tap.
            override fun onSingleTap(event: MotionEvent?) {
                if (seekControls.isSeekLayoutVisible()) {
                    handleTap(event)
                    return
                }
                if (controllerVisibilityHelper.isControlsVisible()) {
                    controllerVisibilityHelper.hideControls()
                } else {
                    controllerVisibilityHelper.setAdMode()
                }
            }

            override fun onVerticalEnd() {
                if (controllerVisibilityHelper.isControlsVisible()) {
                    controllerVisibilityHelper.setAdMode()
                    return
                }
                // The gesture indicators are not used while casting.
                if (player !is CastPlayer) {
                    if (volumeIndicator?.isVisible()!!) {
                        volumeIndicator?.clearShown()
                    }
                    if (brightnessIndicator?.isVisible()!!) {
                        brightnessIndicator?.clearShown()
                    }
                }
            }

            override fun onHorizontalScroll(
                currentEvent: MotionEvent,
                offsetProgress: Float,
            ) {
                // Drag-seeking is off for live titles and before the seek bar has a width, which
                // also keeps the divisor non-zero.
                val isLive = playItem?.getTitle()?.isLiveContent == true
                if (!isLive && seekBar.width != 0) {
                    // With the lock on, drags only reveal the controls and never seek.
                    if (controllerVisibilityHelper.isLockSelected()) {
                        if (!controllerVisibilityHelper.isControlsVisible()) {
                            controllerVisibilityHelper.setAdMode()
                        }
                        return
                    }
                    if (controllerVisibilityHelper.isControlsVisible()) {
                        controllerVisibilityHelper.setAdMode()
                        return
                    }
                    // The scale uses integer division. With max 3,600,000 ms and width 1200 px:
                    // 3,600,000 / 1200 = 3000, then / 4 = 750 ms per unit of offset.
                    seekController?.seekBy(offsetProgress * (seekBar.max / seekBar.width / 4))
                }
            }

            override fun onVerticalScroll(
                currentEvent: MotionEvent,
                offsetProgress: Float,
            ) {
                // Learning mode swallows vertical drags entirely.
                if (learningHelper.isLearningActive()) {
                    return
                }
                if (controllerVisibilityHelper.isLockSelected()) {
                    if (!controllerVisibilityHelper.isControlsVisible()) {
                        controllerVisibilityHelper.setAdMode()
                    }
                    return
                }
                if (controllerVisibilityHelper.isControlsVisible()) {
                    controllerVisibilityHelper.setAdMode()
                    return
                }
                if (player !is CastPlayer) {
                    // The right half of the screen adjusts volume and the left half adjusts
                    // brightness. The other indicator is reset so only one shows at a time.
                    if (currentEvent.x > resources.displayMetrics.widthPixels / 2) {
                        volumeController?.adjustBy(offsetProgress)
                        // The controller value is truncated to an Int for the system volume.
                        setVolume(volumeController!!.getValue().toInt())
                        volumeIndicator?.showVolume(getMaxVolume(), volumeController!!.getValue())
                        brightnessIndicator?.reset()
                    } else {
                        brightnessController?.adjustBrightness(window, offsetProgress)
                        brightnessIndicator?.showBrightness(brightnessController!!.getBrightness())
                        volumeIndicator?.reset()
                    }
                }
            }

            // The player is split into thirds. With a width of 1080, partOfWidth is 360: x < 360
            // rewinds, x > 720 fast-forwards, and 360..720 inclusive is the middle. Learning mode
            // treats the whole width as the middle.
            fun handleTap(event: MotionEvent?) {
                if (event == null || controllerVisibilityHelper.isControlsVisible()) return
                // Before layout the width is 0, so the screen width is used instead.
                val width = if (layoutPlayer.width > 0) layoutPlayer.width else resources.displayMetrics.widthPixels
                val partOfWidth = width / 3
                if (!learningHelper.isLearningActive()) {
                    // Taps in a side zone return even when that action is disabled, so they never
                    // fall through to play/pause.
                    if (!(event.x >= partOfWidth) || !(event.x <= width - partOfWidth)) {
                        if (event.x < partOfWidth) {
                            if (isActionEnabled(PlayerAction.REWIND)) {
                                seekControls.seekRewind()
                                onRewind()
                            }
                            return
                        }
                        if (event.x > width - partOfWidth && isActionEnabled(PlayerAction.FAST_FORWARD)) {
                            seekControls.seekForward()
                            onFastForward()
                        }
                        return
                    }
                }
                // The middle zone shows the controller with the play/pause animation enabled.
                if (isActionEnabled(PlayerAction.PLAY_PAUSE)) {
                    analytics3.setAnimateEnabled(true)
                    showControllerTemporarily()
                }
            }

            // With the lock on, a double tap only reveals the controls.
            override fun onDoubleTap(event: MotionEvent?) {
                if (controllerVisibilityHelper.isLockSelected()) {
                    if (!controllerVisibilityHelper.isControlsVisible()) {
                        controllerVisibilityHelper.setAdMode()
                    }
                    return
                }
                handleTap(event)
            }

            override fun onHorizontalFling(direction: PlayerGestureListener.GestureCallback.SwipeDirection) {
            }

            override fun onVerticalFling(direction: PlayerGestureListener.GestureCallback.SwipeDirection) {
            }
        }
    /**
     * Playback pauses while the speed popup is open and dismissing it calls startPlayback. The
     * speed change applies only to KKTVExoPlayer.
     */
    private val castListener =
        object : PlaybackSpeedPopup.SpeedPopupListener {
            override fun onPopupShow() {
                player?.stopPlayback()
            }

            override fun onSpeedChange() {
                if (player is KKTVExoPlayer) {
                    (player as KKTVExoPlayer).setPlaybackSpeed(playbackSpeedChooseHelper.getCurrentSpeed())
                }
            }

            override fun onDismiss() {
                player?.startPlayback()
            }
        }
    private val qualityListener =
        object : QualityChooser.QualityListener {
            private var previousQuality: QualityPreference.Quality? = null

            // The quality at menu open is kept in previousQuality.
            override fun onMenuOpen() {
                player?.stopPlayback()
                previousQuality = qualityRecord.quality
            }

            // The switching toast and the new track apply only to KKTVExoPlayer.
            override fun onQualityChanged() {
                if (player is KKTVExoPlayer) {
                    qualityChangeTipHelper.showSwitchingToast()
                    (player as KKTVExoPlayer).selectVideoQuality(getResolutionIndex(qualityRecord.quality))
                }
            }

            override fun onDismiss() {
                player?.startPlayback()
            }
        }

    private val errorListener =
        object : SeekController.SeekListener {
            // Both keepControllerVisible and the hide lock are set so the controller stays up for
            // the whole drag. Guide tips and the thumbnail preview are reset at the start.
            override fun onSeekStart() {
                keepControllerVisible = true
                controllerVisibilityHelper.setHideLock(true)
                guideTipsHelper.reset()
                thumbnailPreview?.reset()
            }

            // The seek target is the seek bar's progress at release.
            override fun onSeekEnd() {
                player?.seekTo(seekBar.progress)
                controllerVisibilityHelper.setAutoHide(true)
                controllerVisibilityHelper.setHideLock(false)
                if (player != null) {
                    player?.seekTo(seekBar.progress)
                    if (player is KKTVExoPlayer) {
                        controllerVisibilityHelper.setAutoHide(true)
                    }
                    adHelper?.hide()
                }
                // Cleared only after seeking and auto-hide are restored.
                keepControllerVisible = false
                // The learning panel resyncs to the new position.
                learningHelper.scheduleSync()
            }
        }

    private val pipListener =
        object : FullscreenController.FullscreenListener {
            override fun onEnterFullscreen() {
                if (player != null) {
                    textVolume.visibility = View.GONE
                    textBrightness.visibility = View.GONE
                }
            }

            override fun onExitFullscreen() {
            }
        }

    private val playerEventListener =
        object : PlaybackErrorHandler() {
            override fun onRequestError(
                error: ApiError,
                api: ApiRequest,
            ): Boolean {
                // The error is tracked only when the base handler did not handle it. True is
                // always returned, so the event counts as consumed.
                if (!super.onRequestError(error, api)) {
                    playbackReporter?.trackApiError(error, api)
                }
                return true
            }

            override fun retryPlayback(): Boolean {
                openUpgradePageFrom(AccountEvents.PageSource.PLAYER)
                return true
            }

            override fun reloadPlayer(): Boolean {
                reloadPlayback()
                return true
            }
        }

    private val castSessionListener2 =
        object : SessionManagerListener<CastSession> {
            // Ended, resume-failed and start-failed sessions all go through this path. Started and
            // resumed sessions only refresh the cast state, and the remaining callbacks do
            // nothing.
            private fun onCastSessionStopped() {
                updateCastState()
                controllerVisibilityHelper.setCasting(isCastConnected())
                controllerVisibilityHelper.setAtvCast(isCastAtvSession)
                // Auto-hide is turned off after casting stops.
                controllerVisibilityHelper.setAutoHide(false)
            }

            override fun onSessionEnded(
                castSession: CastSession,
                error: Int,
            ) {
                onCastSessionStopped()
            }

            override fun onSessionResumeFailed(
                castSession: CastSession,
                error: Int,
            ) {
                onCastSessionStopped()
            }

            override fun onSessionResumed(
                castSession: CastSession,
                wasSuspended: Boolean,
            ) {
                updateCastState()
            }

            override fun onSessionStartFailed(
                castSession: CastSession,
                error: Int,
            ) {
                onCastSessionStopped()
            }

            override fun onSessionStarted(
                castSession: CastSession,
                sessionId: String,
            ) {
                updateCastState()
            }

            override fun onSessionEnding(castSession: CastSession) {}

            override fun onSessionResuming(
                castSession: CastSession,
                sessionId: String,
            ) {}

            override fun onSessionStarting(castSession: CastSession) {}

            override fun onSessionSuspended(
                castSession: CastSession,
                reason: Int,
            ) {}
        }

    private val castListener2 =
        object : SeekControls2.SeekListener {
            // Each button checks isActionEnabled first. The controller is re-armed before the
            // step, and the buttons step through playControlHelper while taps and gestures use
            // seekControls.
            override fun onRewindClick() {
                if (isActionEnabled(PlayerAction.REWIND)) {
                    controllerVisibilityHelper.setAdMode()
                    onRewind()
                    playControlHelper.stepRewind()
                }
            }

            override fun onFastForwardClick() {
                if (isActionEnabled(PlayerAction.FAST_FORWARD)) {
                    controllerVisibilityHelper.setAdMode()
                    onFastForward()
                    playControlHelper.stepFastForward()
                }
            }
        }

    private val learningListener =
        object : LearningPanel.PanelListener {
            private var previousMainLang: String = ""
            private var previousSecondLang: String = ""

            private fun restartPlaybackAfterSignUp() {
                player?.startPlayback()
            }

            private fun restartPlaybackAfterUpgrade() {
                player?.startPlayback()
            }

            override fun onLanguagesChanged(
                mainLang: String,
                secondLang: String,
            ) {
                player?.setSubtitleLanguage(mainLang)
                player?.setSecondSubtitleLanguage(secondLang)
            }

            // The seek bar is moved together with the player so it matches the repeated section.
            override fun onRepeatSectionSeek(positionMillis: Int) {
                player?.seekTo(positionMillis)
                seekBar.progress = positionMillis
            }

            // The current languages are saved before the new ones are applied, so onDismiss can
            // restore them.
            override fun onLanguagesPersist(
                mainLang: String,
                secondLang: String,
            ) {
                previousMainLang = mediaTrackChooseHelper.getSubtitle()
                previousSecondLang = mediaTrackChooseHelper.getSecondarySubtitle()
                player?.setSubtitleLanguage(mainLang)
                player?.setSecondSubtitleLanguage(secondLang)
                controllerVisibilityHelper.hideControls()
                textSubtitle.visibility = View.GONE
                textSecondSubtitle.visibility = View.GONE
            }

            // Playback pauses behind the upgrade prompt; its callback resumes it.
            override fun onOpen() {
                player?.stopPlayback()
                PromptDialogs.showUpgradePrompt(
                    this@NewPlayerActivity,
                    title = getString(R.string.language_learning_tip_title),
                    description = getString(R.string.language_learning_upgrade_description),
                    onCancel = { restartPlaybackAfterUpgrade() },
                    pageSource = AccountEvents.PageSource.LEARNING_BUTTON,
                    buttonAction = ButtonClickTracker.ButtonAction.language_learning_to_upgrade,
                )
            }

            // Returns 0 when there is no player.
            override fun getCurrentPosition(): Int = player?.getPosition() ?: 0

            override fun onReport() {
                openFeedback(FeedbackCategory.CONTENT)
            }

            // While repeat is active, both gesture seeking and the seek bar are disabled.
            override fun onRepeatToggled(active: Boolean) {
                seekController?.enabled = !active
                seekBar.isEnabled = !active
            }

            // Playback pauses behind the sign-up prompt; its callback resumes it.
            override fun onStart() {
                player?.stopPlayback()
                PromptDialogs.showSignInPrompt(
                    this@NewPlayerActivity,
                    title = getString(R.string.play_zone_limit),
                    description = getString(R.string.language_learning_login_description),
                    onCancel = { restartPlaybackAfterSignUp() },
                    callToSigningButton = CallToSigningEvent.CallToSigningButton.LEARNING_BUTTON,
                    buttonAction = ButtonClickTracker.ButtonAction.language_learning_to_sign_up,
                )
            }

            override fun onDismiss() {
                player?.setSubtitleLanguage(previousMainLang)
                player?.setSecondSubtitleLanguage(previousSecondLang)
            }
        }

    /**
     * These seek-control callbacks go through the same isActionEnabled gate as taps before calling
     * the activity's onRewind or onFastForward.
     */
    private val episodeListener =
        object : SeekControls.SeekControlListener {
            override fun onRewind() {
                if (isActionEnabled(PlayerAction.REWIND)) {
                    this@NewPlayerActivity.onRewind()
                    seekControls.seekRewind()
                }
            }

            override fun onFastForward() {
                if (isActionEnabled(PlayerAction.FAST_FORWARD)) {
                    this@NewPlayerActivity.onFastForward()
                    seekControls.seekForward()
                }
            }
        }
}
