/*
 * Runs a landscape, screen-secured video player screen that plays an episode either locally
 * through a KKTVExoPlayer or on a Cast receiver through a CastPlayer. onCreate builds every helper
 * in initViews, registers the ViewModel, bus and player-registry observers in observeViewModel,
 * and then routes the launch intent through onNewIntent. onNewIntent resolves the play target and
 * calls initPlayerListeners, which wires listeners and calls viewModel.requestPlayback. The
 * internal methods startPlayback(info), handleFailure, setLearningSubtitles and setThumbnailCues
 * take in playback info, failures and cues. startPlayback(info) creates or updates the player,
 * starts the heartbeat and prepares ads. The fields currentState, player, transition, episodeId
 * and lastPosition carry state between these steps, and onResume, onPause and stopResumedWork
 * register and unregister the per-visit work.
 */
package com.belvodex.kktv.ui.page.activity

import android.util.Pair
import android.util.TypedValue
import android.view.GestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.action.EpisodePlayTarget
import analytics.AdVideoTracker
import analytics.ButtonClickTracker
import analytics.ContextTracker
import app.playback.AudioFocusManager
import eventbus.EventBus
import app.childlock.ChildLockController
import ui.components.CustomTabsLauncher
import events.PlaybackEvents
import app.history.QualityPreference
import app.learning.BrightnessIndicator
import app.learning.CastDisplayController
import app.learning.DebugInfoOverlay
import app.learning.DownloadingToast
import app.learning.EpisodeListPanel
import app.learning.FullscreenController
import app.learning.GestureHintController
import app.learning.LearningPanel
import app.learning.NextEpisodeController
import app.learning.PlayButtonBinder
import app.learning.PlaybackCallback
import app.learning.PlaybackSpeedPopup
import app.learning.PlayerGestureListener
import app.learning.PlayerOverlay
import app.learning.PlayerViewHolder
import app.learning.QualityChooser
import app.learning.QualityToaster
import app.learning.RecommendEndHandler
import app.learning.ScaledValue
import app.learning.ScreenBrightnessController
import app.learning.SeekControls
import app.learning.SeekControls2
import app.playback2.SeekBarTimeController
import app.learning.TrackChooser
import app.learning.VolumeIndicator
import app.media.ThumbnailPreview
import playback2.PlaybackNotification
import app.pip.PipController
import app.playback2.PlayPauseController
import app.playback2.PlaybackController
import app.analytics2.CallToSigningEvent
import app.playback3.EpisodeCompletionTracker
import com.google.android.exoplayer2.ui.PlayerView
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.InStreamAd
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerObserverRegistry
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import network.AccountEvents.LoginEvent
import offline.ui.DownloadObserverHub
import prompt.GuestPromptController
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import analytics.VideoPlaybackTracker
import app.api.ApiRequest
import playback.PlaybackTokenRequest
import app.cast.CastPlayer
import app.dialog2.PromptDialogs
import api.ApiError
import app.analytics2.AccountEvents
import app.extensions.setVolume
import app.feedback.FeedbackCategory
import app.history.WatchHistoryManager
import network.NetworkStatusHelper
import app.playback2.PlaybackErrorHandler
import app.action.LoginAction
import app.action.MembershipUpgradeTarget
import app.action.SharedLink
import app.analytics2.CustomerReportEvent
import app.favorite.EpisodeTitleFormatter
import app.playback2.MediaSessionManager
import app.util.TimeFormatter
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.Gson
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.cast.CustomData
import seekbar.SeekHelper
import android.os.Build
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.extensions.getMaxVolume
import app.extensions.getVolume
import app.history.RequestController
import app.learning.RelatedTitlesPanel
import account.AccountSession
import com.belvodex.kktv.ui.custom.PercentageColorView
import androidx.lifecycle.ViewModelProvider
import app.extensions.observeLiveData
import com.belvodex.kktv.sharelibrary.library.model.User
import app.util.PlaybackAdUrlBuilder
import androidx.annotation.MainThread
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import com.belvodex.kktv.sharelibrary.library.model.Failure
import com.belvodex.kktv.sharelibrary.library.model.cast.CastData
import offline.ui.DownloadObserverHub.DownloadError
import experiment.RewardedAdExperiment
import app.action.DisallowPlayTarget
import app.ads.RewardedAdManager
import settings.AppSettings
import app.model2.Tags
import androidx.lifecycle.Lifecycle
import dialog.AlertDialogFactory
import dialog.DialogButton
import app.analytics2.CastButtonEvent
import app.analytics2.PlaySource
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.WindowManager
import com.belvodex.kktv.sharelibrary.library.model.RemoteConfig
import util.DateFormatter
import resource.StringProvider
import download.DownloadRequest
import app.util.DeviceIdProvider
import android.content.pm.ActivityInfo
import android.os.PersistableBundle
import android.view.MenuItem
import androidx.core.widget.TextViewCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.appindexing.FirebaseUserActions
import app.playback2.BaseViewHolder
import app.media.AppIndexer

/**
 * 新版播放器頁面：整合手勢、播放狀態、清晰度與廣告流程。
 */
class NewPlayerActivity : CastActivity() {
    /**
     * Main |ViewModel|.
     */
    private lateinit var viewModel: PlayerViewModel

    /**
     * Play target read from the intent in onNewIntent. It supplies the title and episode before
     * playback info arrives, a start position in seconds (-1 for none), and the ids used by
     * failure handling and relaunches.
     */
    private lateinit var transition: EpisodePlayTarget
    /**
     * Bound to the next-episode image. startPlayback(info) hands it the current title and episode.
     */
    private var nextButtonController: NextEpisodeController? = null
    /**
     * Set only by startPlayback(info) and null until the first playback info arrives. Many methods
     * dereference it with !!, so they must only run after that point.
     */
    internal var currentState: PlayerViewModel.PlaybackInfo? = null
    internal lateinit var playerEpisodeUIHelper: EpisodeListPanel
    private lateinit var playerView: PlayerView
    /**
     * Binds the episode layout's play button to the current player, title and episode on each
     * startPlayback(info).
     */
    private var episodeLayoutHelper: PlayButtonBinder? = null
    internal lateinit var progressBar: ProgressBar
    private var textTitle: TextView? = null
    private lateinit var textBrightness: TextView
    private lateinit var imageDownloaded: ImageView
    private lateinit var textEpisodeName: TextView
    /**
     * True between onStop and the next onResume. onPictureInPictureModeChanged finishes the
     * activity when PiP ends while this is set, which happens when the PiP window is closed rather
     * than expanded.
     */
    private var stopped = false
    /**
     * Raised by onSeekStart and cleared by onSeekEnd, so it is true only while the user drags the
     * seek bar.
     */
    internal var keepControllerVisible = false
    internal lateinit var textSubtitle: TextView
    /**
     * Set true by initPlayerListeners and cleared by refreshEpisodeInfo at the end of
     * startPlayback(info). onResume starts the heartbeat itself only while this is false.
     */
    private var heartbeatStarted = false
    private lateinit var textSecondSubtitle: TextView
    /**
     * Playback analytics for the current title and episode. It is created in initViews and passed
     * to the player as its analytics object.
     */
    private var playbackTracker: ContextTracker? = null
    private lateinit var waterMarkController: View
    /**
     * Ad analytics. It is created in startPlayback(info) only for online, non-premium, non-extra
     * AVOD episodes, and stays null otherwise, so every use is null-safe.
     */
    internal var analytics: AdVideoTracker? = null
    private lateinit var layoutLiveTag: View
    /**
     * Id taken from a deep link's path. A non-empty value means playback info has not arrived yet,
     * and onResume and onPause return early while that holds. startPlayback(info) clears it.
     */
    private var episodeId: String = ""
    private lateinit var toolbarDetail: View
    internal var completionTracker: EpisodeCompletionTracker? = null
    private var controlView: View? = null
    /**
     * Controller flag set by setControllerVisible. onConfigurationChanged compares it with the
     * narrow-screen state, and while it is true the toolbar detail and the player menu group are
     * hidden.
     */
    private var controllerShown = false
    private var textAdsCountdown: TextView? = null

    /**
     * Null until startPlayback(info) creates one. It is a CastPlayer while a Cast session is
     * connected and a KKTVExoPlayer otherwise. onNewIntent and stopCastSession release it and set
     * it back to null.
     */
    internal var player: AbstractPlayer? = null
    private lateinit var audioFocusHelper: AudioFocusManager
    /**
     * Drawn at random from remote config in onNewIntent. When its url is non-empty and the user is
     * not premium or trial, startPlayback(info) builds the ad tag from it.
     */
    internal var inStreamAd: InStreamAd? = null
    private lateinit var outputDetector: CastDisplayController
    private var gestureControlListener: PlayerGestureListener? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Chosen video quality. getResolutionHeight turns it into the height requested from the
     * player, and onContentResumed may switch AUTO to LD.
     */
    internal lateinit var qualityRecord: QualityPreference
    private lateinit var playbackNotification: PlaybackNotification
    internal lateinit var gestureTutorialHelper: GestureHintController
    internal lateinit var pipHelper: PipController
    private lateinit var guestPromptController: GuestPromptController
    internal lateinit var watermarkUIHelper: BaseViewHolder
    internal lateinit var childLockController: ChildLockController
    private var volumeIndicator: VolumeIndicator? = null
    private var scaledValue: ScaledValue? = null
    private var brightnessController: ScreenBrightnessController? = null
    private lateinit var brightnessIndicator: BrightnessIndicator
    internal var seekUIHelper: SeekBarTimeController? = null
    internal var thumbnailPreview: ThumbnailPreview? = null
    internal lateinit var controllerVisibilityHelper: PlayerOverlay
    private lateinit var systemUIHelper: FullscreenController
    internal lateinit var playbackSpeedChooseHelper: PlaybackSpeedPopup
    internal lateinit var profileDebugHelper: DebugInfoOverlay
    internal lateinit var qualityChooseHelper: QualityChooser
    internal lateinit var qualityChangeTipHelper: QualityToaster
    private lateinit var mediaTrackChooseHelper: TrackChooser
    internal lateinit var learningHelper: LearningPanel
    internal lateinit var seekBar: CustomTickSeekBar
    internal lateinit var mpdSourceTipHelper: DownloadingToast
    private lateinit var heartbeatHelper: PlaybackController
    internal lateinit var recommendHelper: PlaybackCallback
    var viewsById: Map<Int, View>? = null
    private lateinit var imageCover: ImageView
    private lateinit var textVolume: TextView
    private var isReleased = false
    private var isPlaybackStarted = false
    private lateinit var layoutPlayer: View
    private lateinit var textPosition: TextView



    /**
     * Actions that isActionAvailable gates against learning mode, live playback and ad state.
     */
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

    /**
     * Added to PlayerObserverRegistry in observeViewModel and removed in onDestroy. When the
     * registry reports a player change, the current player is released, but the field is not
     * cleared.
     */
    private val playerListener: PlayerObserverRegistry.PlayerObserver = object : PlayerObserverRegistry.PlayerObserver {
        override fun onPlayerReady() {}

        override fun onPlayerChanged() {
            player?.release()
        }
    }

    /**
     * Registered in onResume and removed in onPause and onDestroy. Each callback returns early for
     * events about another episode, or when the current episode is not recorded as downloaded.
     */
    private val downloadObserver: DownloadObserverHub.DownloadObserver = object : DownloadObserverHub.DownloadObserver {
        override fun onProgress(episodeID: String, progress: Int) {}
        override fun onDownloadRemoved(episodeID: String) {
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            // The progress bar is shown again when the download is removed, and the downloaded
            // icon is refreshed to match.
            progressBar.visibility = View.VISIBLE
            updateDownloadedIcon()
        }

        override fun onDownloadStarted(episodeID: String) {
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            progressBar.visibility = View.GONE
            updateDownloadedIcon()
        }

        override fun onDownloadFinished(episodeID: String) {
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            progressBar.visibility = View.GONE
            updateDownloadedIcon()
            // Once the download finishes, startPlayback() relaunches the play target at the
            // current position, so the new playback can use the downloaded copy.
            startPlayback()
        }

        override fun onDownloadFailed(episodeID: String, error: DownloadObserverHub.DownloadError) {
            if (currentState?.episode?.id != episodeID || !App.offline.isDownloaded(
                    episodeID
                )
            ) {
                return
            }

            progressBar.visibility = View.GONE
            updateDownloadedIcon()
            // Shows the dialog for the specific download error. Its button ends the activity
            // through playbackListener.
            showPlaybackError(error)
        }
    }

    /**
     * Media session bridge. It is activated in initViews with the control listener, fed metadata
     * and state during playback, deactivated below N in onPause, shut down in onStop and released
     * in onDestroy.
     */
    internal val eventHub = MediaSessionManager()
    private var playPauseController = PlayPauseController()
    internal var recommendEndHandler = RecommendEndHandler()
    private var playControlHelper = SeekControls2()
    private var seekControls = SeekControls()
    private var customTabsLauncher = CustomTabsLauncher()
    /**
     * Pair of episode id and position in milliseconds. It is filled from a deep link's offset in
     * onNewIntent and from the player position in onPause. startPlayback(info) applies the
     * position only when the id matches the episode being played.
     */
    private var lastPosition: Pair<String, Int> = Pair("", 0)
    /**
     * Records which prompt sent the user to sign up. The login callbacks read it for the button
     * position, and mapUpgradeSource reads it once the login result returns.
     */
    private var signUpButton: CallToSigningEvent.CallToSigningButton = CallToSigningEvent.CallToSigningButton.UNKNOWN
    /**
     * Tracks button clicks on the player page. It is registered in onResume, unregistered in
     * stopResumedWork, and given the title and episode in onPlaybackStarted.
     */
    private val buttonClickTracker = ButtonClickTracker(ButtonClickTracker.Page.player)

    /**
     * Registered on the app event bus in observeViewModel and unregistered in onDestroy.
     */
    private val eventBusListener: EventBus.EventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            when {
                // After a login, the play target is relaunched so playback restarts with the new
                // account's rights.
                event is LoginEvent -> startPlayback()
                event is UpdateLastPlayed -> {
                    // The episode panel refreshes only when the updated title is the one playing.
                    // Events for other titles are ignored.
                    if (currentState != null && event.title.id == currentState!!.title.id) {
                        playerEpisodeUIHelper.onTitleChanged(currentState!!.title)
                    }
                }
                // Every playback state change on the bus is forwarded with false. Callers that
                // need the other mode must call updateControllerState themselves.
                event is PlaybackEvents.StateChanged -> updateControllerState(false)
            }
        }
    }

    /**
     * Registered on outputDetector in initPlayerListeners. Detection starts in onPlaybackStarted,
     * and any detected output routes to onCastOutputDetected.
     */
    private val outputDetectorListener =
        CastDisplayController.DisplayListener {
            onCastOutputDetected()
        }
    /**
     * Passed to the player through PlayerParameters.adsListener in startPlayback(info). It
     * switches the overlay in and out of ad mode and reports each ad stage to the ad tracker when
     * one exists.
     */
    private val adsListener =
        object : KKTVExoPlayer.AdsListener {
            override fun onAdStarted(
                adType: String,
                ad: Ad?,
            ) {
                analytics?.trackStarted(adType, ad)
                // The remove-ads button is shown unless the ad is known to be skippable, so a null
                // ad also shows it.
                controllerVisibilityHelper.setAdMode(value = true, showRemoveAds = !(ad != null && ad.isSkippable))
                // During an ad the watermark is always bound with true as its second argument.
                watermarkUIHelper.bindState(player!!.getState(), true)
            }

            override fun onAdTagReady(adUri: Uri) {
                analytics?.trackRequestSent("preroll", adUri.toString())
            }

            override fun onContentResumed(
                adType: String,
                reason: String,
                duration: Int,
                position: Int,
            ) {
                // 自動畫質時改為 LD
                if (qualityRecord.quality == QualityPreference.Quality.AUTO) {
                    // When quality is AUTO and the player is a KKTVExoPlayer, content after the ad
                    // is forced to LD, which getResolutionHeight maps to 360. LD is stored in
                    // qualityRecord and the quality label is refreshed. A CastPlayer keeps AUTO.
                    val exoPlayer = player as? KKTVExoPlayer
                    if (exoPlayer != null) {
                        val quality = QualityPreference.Quality.LD
                        qualityRecord.quality = quality
                        exoPlayer.selectVideoQuality(getResolutionHeight(quality))
                        qualityChooseHelper.updateLabel()
                    }
                }
                learningHelper.scheduleSync()
                // Once content resumes, the watermark's second argument is true only while the
                // episode panel is open or the activity is in PiP.
                watermarkUIHelper.bindState(
                    player!!.getState(),
                    playerEpisodeUIHelper.isShowing() || pipHelper.isInPip(),
                )
                // The end of the ad is reported through onAdInteraction, with no Ad object.
                onAdInteraction(adType, reason, duration, position, null)
                controllerVisibilityHelper.setAdMode(value = false)
                // Rebuilds the menu, because onCreateOptionsMenu inflates the player menu only
                // when no ad is playing.
                invalidateOptionsMenu()
            }

            override fun onAdInteraction(
                adType: String,
                reason: String,
                duration: Int,
                position: Int,
                ad: Ad?,
            ) {
                analytics?.trackStopped(adType, reason, duration.toLong(), position, ad)
            }

            override fun onAdCuePointsChanged(list: List<Float>?) {
                if (list != null) {
                    for (time in list) {
                        // Cue points arrive in seconds and ticks are placed in milliseconds, so a
                        // cue at 30.5 becomes a tick at 30500. A null list adds nothing. Ticks are
                        // removed by seekBar.clearTicks in onNewIntent, or after a login that
                        // makes the user premium.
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
                // Rebuilds the menu so the player menu is dropped for the duration of the ad
                // break.
                invalidateOptionsMenu()
                controllerVisibilityHelper.setAdMode(value = true)
                analytics?.trackRequestResponse(adType)
            }

            override fun onAdError(
                adType: String,
                errorEvent: AdErrorEvent,
            ) {
            }
        }

    /**
     * Playback callback built with this activity. startPlayback(info) attaches it to each player,
     * the ready callback uses it for the network and rating guards, and download-error dialogs use
     * it to finish.
     */
    internal val playbackListener = PlayerListener(this)

    /**
     * Any tap on the play/pause control toggles playback through updateControllerState, with guide
     * tips enabled.
     */
    private val playPauseListener =
        PlayPauseController.PlayPauseListener {
            updateControllerState()
        }

    /**
     * Callbacks from the episode list panel. Showing the panel stops local playback and pins the
     * controller, and hiding it undoes both.
     */
    private val episodePanelCallback =
        object : EpisodeListPanel.PanelCallback {
            override fun onEpisodeAction() {
                if (player != null) {
                    // Reports the current playback as stopped with the LEAVE reason, at the seek
                    // bar's millisecond progress.
                    playbackTracker?.trackPlayingStopped(
                        player,
                        seekBar.progress,
                        VideoPlaybackTracker.PlaybackEndReason.LEAVE,
                        null,
                    )
                }
            }

            override fun onPlayRequested() {
                if (player is KKTVExoPlayer) {
                    // Only a local player is stopped here, and controller auto-hide is turned off
                    // while the next episode is requested.
                    player?.stopPlayback()
                    controllerVisibilityHelper.setAutoHide(false)
                }
            }

            // Playback resumes only if it was PLAYING when the panel opened. Auto-hide comes back
            // only for KKTVExoPlayer, matching onPanelShown() and onPlayRequested.
            override fun onPanelHidden(stateWhenShow: AbstractPlayer.PlayerState) {
                if (player is KKTVExoPlayer) {
                    textSubtitle.visibility = View.VISIBLE
                    if (stateWhenShow == AbstractPlayer.PlayerState.PLAYING) {
                        player?.startPlayback()
                        playbackTracker?.trackPlayingStarted(player!!, seekBar.progress)
                    }
                }
                controllerVisibilityHelper.setPinned(false)
                if (player is KKTVExoPlayer) {
                    controllerVisibilityHelper.setAutoHide(true)
                }
                controllerVisibilityHelper.setAdMode()
                // Tells the recommendation panel the current progress and length in milliseconds,
                // so its state matches the position where the panel was closed.
                recommendHelper.onProgress(seekBar.progress.toLong(), seekBar.max.toLong())
            }

            override fun onPanelShown() {
                if (player is KKTVExoPlayer) {
                    textSubtitle.visibility = View.GONE
                    // Watch progress is recorded before playback stops, so history holds the
                    // position at which the panel opened.
                    WatchHistoryManager.getInstance().recordProgress(currentState!!.title, currentState!!.episode, player)
                    player?.stopPlayback()
                }
                controllerVisibilityHelper.setPinned(true)
                controllerVisibilityHelper.setAutoHide(false)
            }
        }
    /**
     * Online, the action runs through the mobile-network guard and then the child-lock request;
     * offline, through the rated-content guard alone.
     */
    private val readyListener =
        object : KKTVExoPlayer.ReadyCallback {
            // The action runs only after the guards below let it through. Which guard applies is
            // decided on each call from the current network state.
            override fun runWhenReady(action: () -> Unit) {
                if (NetworkStatusHelper.getInstance().isOnline) {
                    playbackListener.guardMobileNetwork(ChildLockRequestAction(playbackListener, this@NewPlayerActivity, action))
                } else {
                    playbackListener.guardRatedContent(ChildLockResultCallback(action))
                }
            }
        }

    /**
     * Receives the player's rendered subtitle lines and writes them to the two subtitle views.
     */
    private val subtitleTextListener =
        object : KKTVExoPlayer.SubtitleListener {
            override fun onPrimarySubtitle(text: String) {
                // The primary line is hidden when it is empty or while learning mode is active.
                // The text is still written, so it is current when the view shows again.
                textSubtitle.visibility =
                    if (text.isNotEmpty() && !learningHelper.isLearningActive) View.VISIBLE else View.GONE
                textSubtitle.text = text
                if (text.isNotEmpty()) {
                    // Each non-empty primary line advances the learning panel's secondary cue.
                    learningHelper.advanceSecondaryCue()
                }
            }

            override fun onSecondarySubtitle(text: String) {
                // The second line shows only when a secondary subtitle language is selected, the
                // text is non-empty and learning mode is off.
                textSecondSubtitle.visibility =
                    if (mediaTrackChooseHelper.getSecondarySubtitle().isNotEmpty() && text.isNotEmpty() &&
                        !learningHelper.isLearningActive
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                textSecondSubtitle.text = text
                if (text.isNotEmpty()) {
                    // Each non-empty secondary line advances the learning panel's primary cue.
                    learningHelper.advancePrimaryCue()
                }
            }
        }

    private val trackListener =
        object : TrackChooser.TrackListener {
            override fun onMenuOpen() {
                if (player != null) {
                    // The state is saved when the menu opens, so onDismiss resumes only if
                    // playback was PLAYING at that moment. getState() is asserted non-null.
                    mediaTrackChooseHelper.playState = player!!.getState()!!
                    player?.stopPlayback()
                    playbackTracker?.trackSubtitlesMenuShown(seekBar.progress)
                }
            }

            override fun onAutoChanged(isAuto: Boolean) {
                val currentPlayer = player
                if (currentPlayer != null) {
                    // The background toggle is reported at the player position, and only when a
                    // player exists. The background is applied either way.
                    playbackTracker?.trackSubtitlesBackgroundChanged(currentPlayer.getPosition(), isAuto)
                }
                setSubtitleBackground(isAuto)
            }

            override fun onAudioChanged(currentLang: String) {
                // The chosen audio language goes to the player through setStreamUrl.
                player?.setStreamUrl(currentLang)
            }

            override fun onSecondarySubtitleChanged(
                currentSecondLang: String,
                switchedSecondLang: String,
            ) {
                // The switched secondary language goes to setLicenseUrl, the same pairing that
                // onLanguagesChanged uses for the second language.
                player?.setLicenseUrl(switchedSecondLang)
                if (player is CastPlayer) {
                    // For a CastPlayer, the current primary subtitle is sent again together with
                    // the secondary one.
                    player?.setSubtitleUrl(mediaTrackChooseHelper.getSubtitle())
                }
            }

            override fun onSubtitleChanged(
                currentLang: String,
                switchedLang: String,
            ) {
                player?.setSubtitleUrl(switchedLang)
                if (player is CastPlayer) {
                    // For a CastPlayer, the current secondary subtitle is sent again together with
                    // the primary one.
                    player?.setLicenseUrl(mediaTrackChooseHelper.getSecondarySubtitle())
                }
            }

            override fun onDismiss() {
                // Playback resumes only if it was PLAYING when the menu opened, and the restart is
                // reported to analytics.
                if (player != null && mediaTrackChooseHelper.playState == AbstractPlayer.PlayerState.PLAYING) {
                    player?.startPlayback()
                    playbackTracker?.trackPlayingStarted(player!!, seekBar.progress)
                }
            }
        }

    /**
     * Interprets gestures on the player layout. While the controls are visible, most gestures only
     * refresh the controller through setAdMode(). With the lock selected, they only bring the
     * controls back.
     */
    private val gestureCallback =
        object : PlayerGestureListener.GestureCallback {
            override fun onHorizontalEnd() {
                if (controllerVisibilityHelper.isControlsVisible()) {
                    controllerVisibilityHelper.setAdMode()
                    return
                }
                // When a horizontal drag ends with the controls hidden, the seek preview started
                // by onHorizontalScroll is finished.
                seekUIHelper?.stopSeek()
            }

            override fun onSingleTap(event: MotionEvent?) {
                // While the seek zones are visible, a single tap acts like a double tap, so
                // repeated taps keep stepping in the same direction.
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
                // Volume and brightness indicators are used only for local playback, because a
                // CastPlayer skips the vertical gestures entirely.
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
                // Horizontal drags seek only for non-live titles, and only once the seek bar has a
                // width, which also avoids dividing by zero below.
                val isLive = currentState?.title?.isLiveContent == true
                if (!isLive && seekBar.width != 0) {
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
                    // The step uses integer division. With max 3,600,000 ms and width 1800 px, max
                    // / width is 2000 and /4 gives 500 ms per pixel, so a 10-pixel offset seeks
                    // 5000 ms. On a bar wider than its max, the step becomes zero.
                    seekUIHelper?.seekBy(offsetProgress * (seekBar.max / seekBar.width / 4))
                }
            }

            override fun onVerticalScroll(
                currentEvent: MotionEvent,
                offsetProgress: Float,
            ) {
                // Vertical drags are ignored in learning mode, so volume and brightness cannot
                // change then.
                if (learningHelper.isLearningActive) {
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
                    // The right half of the screen controls volume and the left half brightness.
                    // On a 2000 px wide display, x = 1200 changes volume.
                    if (currentEvent.x > resources.displayMetrics.widthPixels / 2) {
                        scaledValue?.adjustBy(offsetProgress)
                        // scaledValue accumulates the drag offset within the range set in
                        // startPlayback(info). The device volume is set to its integer part.
                        setVolume(scaledValue!!.getValue().toInt())
                        volumeIndicator?.showVolume(getMaxVolume().toDouble(), scaledValue!!.getValue().toDouble())
                        brightnessIndicator?.reset()
                    } else {
                        brightnessController?.adjustBrightness(window, offsetProgress.toDouble())
                        brightnessIndicator?.showBrightness(brightnessController!!.brightness)
                        volumeIndicator?.reset()
                    }
                }
            }

            // Splits the tap position into thirds. With a width of 1800 px, x below 600 rewinds, x
            // above 1200 fast-forwards, and the middle toggles play/pause. In learning mode the
            // whole width toggles play/pause. Taps are ignored while the controls are visible.
            fun handleTap(event: MotionEvent?) {
                if (event == null || controllerVisibilityHelper.isControlsVisible()) return
                // layoutPlayer's width is used once it is laid out. Before that, the display width
                // stands in.
                val width = if (layoutPlayer.width > 0) layoutPlayer.width else resources.displayMetrics.widthPixels
                val partOfWidth = width / 3
                if (!learningHelper.isLearningActive) {
                    if (!(event.x >= partOfWidth) || !(event.x <= width - partOfWidth)) {
                        if (event.x < partOfWidth) {
                            if (isActionAvailable(PlayerAction.REWIND)) {
                                seekControls.seekRewind()
                                seekBackward()
                            }
                            // A tap in the left third never falls through to play/pause, even when
                            // rewind is not allowed.
                            return
                        }
                        if (event.x > width - partOfWidth && isActionAvailable(PlayerAction.FAST_FORWARD)) {
                            seekControls.seekForward()
                            seekForward()
                        }
                        // The same applies to the right third: a disallowed fast-forward does
                        // nothing.
                        return
                    }
                }
                if (isActionAvailable(PlayerAction.PLAY_PAUSE)) {
                    // Animation is enabled only for this toggle, because updateControllerState
                    // turns it off again at its end.
                    playPauseController.setAnimateEnabled(true)
                    togglePlaybackAndShowController()
                }
            }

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
     * Stops playback while the speed popup is open and starts it again on dismiss, whatever the
     * earlier state was. The speed change itself is applied only to a KKTVExoPlayer.
     */
    private val speedPopupListener =
        object : PlaybackSpeedPopup.SpeedPopupListener {
            override fun onPopupShow() {
                player?.stopPlayback()
            }

            override fun onSpeedChange() {
                if (player is KKTVExoPlayer) {
                    (player as KKTVExoPlayer).setPlaybackSpeed(playbackSpeedChooseHelper.currentSpeed)
                }
            }

            override fun onDismiss() {
                player?.startPlayback()
            }
        }
    /**
     * Stops playback while the quality menu is open and starts it again on dismiss.
     */
    private val qualityListener =
        object : QualityChooser.QualityListener {
            private var previousQuality: QualityPreference.Quality? = null

            override fun onMenuOpen() {
                player?.stopPlayback()
                previousQuality = qualityRecord.quality
            }

            override fun onQualityChanged() {
                if (player is KKTVExoPlayer) {
                    // Shows the switching toast, then asks the player for the height of the chosen
                    // quality, for example 720 for HD. AUTO maps to -1.
                    qualityChangeTipHelper.showSwitchingToast()
                    (player as KKTVExoPlayer).selectVideoQuality(getResolutionHeight(qualityRecord.quality))
                }
            }

            override fun onDismiss() {
                player?.startPlayback()
            }
        }

    /**
     * Receives drags from the seek bar controller. The seek is applied once the drag ends, using
     * the bar's millisecond progress.
     */
    private val seekBarListener =
        object : SeekBarTimeController.SeekListener {
            // Both keepControllerVisible and the hide lock are set so the controller stays up for
            // the whole drag. Guide tips are reset at the start.
            override fun onSeekStart() {
                keepControllerVisible = true
                controllerVisibilityHelper.setHideLock(true)
                guestPromptController.reset()
            }

            override fun onSeekEnd() {
                player?.seekTo(seekBar.progress)
                controllerVisibilityHelper.setAutoHide(true)
                controllerVisibilityHelper.setHideLock(false)
                if (player != null) {
                    player?.seekTo(seekBar.progress)
                    if (player is KKTVExoPlayer) {
                        controllerVisibilityHelper.setAutoHide(true)
                    }
                    // The thumbnail preview shown during the drag is hidden once the seek lands.
                    thumbnailPreview?.hide()
                }
                keepControllerVisible = false
                // Resynchronises the learning panel after the jump, as seekForward and
                // seekBackward also do.
                learningHelper.scheduleSync()
            }
        }

    private val fullscreenListener =
        object : FullscreenController.FullscreenListener {
            // Entering fullscreen hides the volume and brightness labels, but only once a player
            // exists.
            override fun onEnterFullscreen() {
                if (player != null) {
                    textVolume.visibility = View.GONE
                    textBrightness.visibility = View.GONE
                }
            }

            override fun onExitFullscreen() {
            }
        }

    /**
     * Handles errors raised by the heartbeat requests. It is set on heartbeatHelper in initViews
     * and attached to each player in startPlayback(info).
     */
    private val playerEventListener =
        object : PlaybackErrorHandler() {
            override fun onRequestError(
                error: ApiError,
                api: ApiRequest,
            ): Boolean {
                // An API error is reported to analytics only when the base handler does not handle
                // it. It is always treated as handled.
                if (!super.onRequestError(error, api)) {
                    playbackTracker?.trackApiError(error, api)
                }
                return true
            }

            override fun retryPlayback(): Boolean {
                // A retry opens the upgrade page with the PLAYER source, which showUpgradeDialog
                // tracks as vip_episode_to_upgrade.
                showUpgradeDialog(AccountEvents.PageSource.PLAYER)
                return true
            }

            override fun reloadPlayer(): Boolean {
                // Reload relaunches the current play target at the current position.
                startPlayback()
                return true
            }
        }

    /**
     * Added to the Cast session manager in onResume and removed in stopResumedWork. Starting,
     * resuming, ending or failing a session each calls stopCastSession, which releases the current
     * player and relaunches the play target so a player of the right kind is built.
     */
    private val castSessionListener =
        object : SessionManagerListener<CastSession> {
            private fun onCastSessionStopped() {
                stopCastSession()
                // After a session ends or fails, the overlay is updated from the Cast state, which
                // is read after the session change.
                controllerVisibilityHelper.setCasting(isCastConnected)
                controllerVisibilityHelper.setAtvCast(isCastAtvSession)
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
                stopCastSession()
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
                stopCastSession()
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

    /**
     * On-screen rewind and fast-forward buttons. Each one checks isActionAvailable, refreshes the
     * controller, seeks by the seek interval and notifies playControlHelper.
     */
    private val seekButtonListener =
        object : SeekControls2.SeekListener {
            override fun onRewindClick() {
                if (isActionAvailable(PlayerAction.REWIND)) {
                    controllerVisibilityHelper.setAdMode()
                    seekBackward()
                    playControlHelper.stepRewind()
                }
            }

            override fun onFastForwardClick() {
                if (isActionAvailable(PlayerAction.FAST_FORWARD)) {
                    controllerVisibilityHelper.setAdMode()
                    seekForward()
                    playControlHelper.stepFastForward()
                }
            }
        }

    /**
     * Callbacks from the language-learning panel. It swaps subtitle languages on the player and
     * restores the saved ones when the panel is dismissed.
     */
    private val learningListener =
        object : LearningPanel.PanelListener {
            // Languages chosen in the track chooser before the learning panel changed them.
            // onDismiss sends them back to the player.
            private var previousMainLang: String = ""
            private var previousSecondLang: String = ""

            private fun restartPlaybackAfterSignUp() {
                player?.startPlayback()
            }

            private fun restartPlaybackAfterUpgrade() {
                player?.startPlayback()
            }

            // The main language goes to setSubtitleUrl and the second to setLicenseUrl, the same
            // pairing trackListener uses.
            override fun onLanguagesChanged(
                mainLang: String,
                secondLang: String,
            ) {
                player?.setSubtitleUrl(mainLang)
                player?.setLicenseUrl(secondLang)
            }

            // The seek bar is moved together with the player so it matches the repeated section.
            // The panel counts in seconds; the player and the bar in milliseconds.
            override fun onRepeatSectionSeek(seconds: Int) {
                player?.seekTo(seconds * 1000)
                seekBar.progress = seconds * 1000
            }

            override fun onLanguagesPersist(
                mainLang: String,
                secondLang: String,
            ) {
                // The current track-chooser languages are saved before being replaced, so
                // onDismiss can restore them. Controls and both subtitle views are hidden while
                // learning subtitles are in use.
                previousMainLang = mediaTrackChooseHelper.getSubtitle()
                previousSecondLang = mediaTrackChooseHelper.getSecondarySubtitle()
                player?.setSubtitleUrl(mainLang)
                player?.setLicenseUrl(secondLang)
                controllerVisibilityHelper.hideControls()
                textSubtitle.visibility = View.GONE
                textSecondSubtitle.visibility = View.GONE
            }

            // Playback stops while the upgrade prompt is shown. Cancelling the prompt starts
            // playback again.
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

            // Returns 0 when there is no player. The panel reads whole seconds.
            override val currentPosition: Int get() = (player?.getPosition() ?: 0) / 1000

            override fun onReport() {
                openFeedbackForm(FeedbackCategory.CONTENT)
            }

            // Seeking is disabled on both the seek bar and its controller while a section repeats,
            // and enabled again when repeat ends.
            override fun onRepeatToggled(active: Boolean) {
                seekUIHelper?.enabled = !active
                seekBar.isEnabled = !active
            }

            // Playback stops while the sign-in prompt is shown. Cancelling the prompt starts
            // playback again.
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
                player?.setSubtitleUrl(previousMainLang)
                player?.setLicenseUrl(previousSecondLang)
            }
        }

    /**
     * Callbacks from the tap-to-seek zones. Each seek is allowed only when isActionAvailable
     * approves it.
     */
    private val seekControlListener =
        object : SeekControls.SeekControlListener {
            override fun onRewind() {
                if (isActionAvailable(PlayerAction.REWIND)) {
                    this@NewPlayerActivity.seekBackward()
                    seekControls.seekRewind()
                }
            }

            override fun onFastForward() {
                if (isActionAvailable(PlayerAction.FAST_FORWARD)) {
                    this@NewPlayerActivity.seekForward()
                    seekControls.seekForward()
                }
            }
        }


    /**
     * Opens the feedback form with details about the current title and playback state.
     */
    internal fun openFeedbackForm(category: FeedbackCategory = FeedbackCategory.UNKNOWN) {
        // Does nothing before the first playback info arrives.
        val state = currentState ?: return
        val currentTitle = state.title
        val currentEpisode = state.episode

        val extra = StringBuilder()
            .append("Title name:").append(currentTitle.name)
            .append("\nTitle id:").append(currentTitle.id)
            .append("\nEpisode name:").append(currentEpisode.name)
            .append("\nLast played time:")
            .append(seekBar.progress)
            .append("\nfull title name:")
            .append(EpisodeTitleFormatter().formatTitle(this, currentTitle, currentEpisode))
            .also {
                // The muted line is added only when a player exists, and is read from the player's
                // playbackSpeed.
                player?.let { p -> it.append("\nIs Muted:").append(p.playbackSpeed == 0.0) }
            }
            .append("\nIs on WIFI:").append(NetworkStatusHelper.getInstance().isWifi)
            .toString()

        // The position is in milliseconds, and 0 is used without a player. Positions of an hour or
        // more are formatted with hours, so 3,725,000 ms uses HOUR_MINUTE_SECOND and 125,000 ms
        // uses MINUTE_SECOND.
        val position = player?.position?.toLong() ?: 0L
        // The three placeholders are filled, in order, with the title name, the episode name and
        // the formatted position.
        val url =
            "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=pp_url&entry.489146364=%s&entry.1326803539=%s&entry.1501177536=%s".format(
                currentTitle.name,
                currentEpisode.name,
                TimeFormatter.formatDuration(
                    position,
                    if (position >= TimeFormatter.hourMillis) TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND else TimeFormatter.TimeFormat.MINUTE_SECOND
                )
            )

        // The report carries the player location, the category, the extra text built above, the
        // title and the prefilled form url.
        SharedLink()
            .setLocation(CustomerReportEvent.ReportLocation.PLAYER)
            .setCategory(category)
            .setExtra(extra)
            .setTitle(currentTitle)
            .setUrl(url)
            .launch(this)
    }

    /**
     * Reads the custom data of the media currently on the cast session, if any.
     */
    private fun getCastCustomData(): CustomData? {
        // Read only while Cast is connected and the intent either has no play target or its target
        // allows offline play.
        val extras = intent?.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)
        if (isCastConnected && (extras == null || extras.isOfflineAllowed)) {
            return try {
                // The media's custom data is converted to a string and parsed into CustomData. Any
                // exception on the way, including a Cast framework failure, yields null.
                CastContext.getSharedInstance(this)
                    .sessionManager.currentCastSession
                    ?.remoteMediaClient
                    ?.mediaInfo
                    ?.customData?.let { Gson().fromJson(it.toString(), CustomData::class.java) }
            } catch (ignored: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Restores the title and episode ids of the media currently on the cast session into the transition.
     */
    private fun restoreCastEpisode() {
        val extras = intent?.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)
        if (isCastConnected && (extras == null || extras.isOfflineAllowed)) {
            // Only the ids are restored. The Title and Episode objects stay otherwise empty until
            // the playback request fills them.
            val episode = Episode()
            val title = Title()
            val customData = getCastCustomData()
            // Without custom data the transition is left unchanged.
            if (customData != null) {
                episode.id = customData.episode.id
                title.id = customData.episode.parentTitle.id
                transition.setTitle(title)
                transition.setEpisode(episode)
            }
        }
    }

    /**
     * Builds the full title name, marked as live for live content.
     */
    private fun buildFullTitleName(title: Title, episode: Episode): String {
        val fullTitleName = EpisodeTitleFormatter().formatTitle(this, title, episode)
        return if (title.isLiveContent) "$fullTitleName | 直播中" else fullTitleName
    }

    /**
     * Maps the current call-to-signing button to its upgrade page source.
     */
    private fun mapUpgradeSource(): AccountEvents.PageSource = when (signUpButton) {
        // Buttons not listed here, such as LEARNING_BUTTON or UNKNOWN, map to UNKNOWN.
        // showUpgradeDialog then tracks that as vip_episode_to_upgrade.
        CallToSigningEvent.CallToSigningButton.AVOD_CAST -> AccountEvents.PageSource.AVOD_CAST
        CallToSigningEvent.CallToSigningButton.AVOD_REMOVE_AD -> AccountEvents.PageSource.AVOD_REMOVE_AD
        CallToSigningEvent.CallToSigningButton.SVOD_TIP -> AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT
        else -> AccountEvents.PageSource.UNKNOWN
    }

    /**
     * Opens the upgrade page with the tracking source for the given entry point.
     */
    private fun showUpgradeDialog(source: AccountEvents.PageSource, forResult: Boolean = false) {
        val action = when (source) {
            AccountEvents.PageSource.PLAYER -> ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
            AccountEvents.PageSource.AVOD_CAST -> ButtonClickTracker.ButtonAction.remote_cast_to_upgrade
            AccountEvents.PageSource.AVOD_REMOVE_AD -> ButtonClickTracker.ButtonAction.remove_ad_to_upgrade
            AccountEvents.PageSource.AVOD_EPISODE_END -> ButtonClickTracker.ButtonAction.free_episode_end_to_upgrade
            AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT -> ButtonClickTracker.ButtonAction.osd_tips_to_upgrade
            else -> ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
        }
        // The click is tracked before the page opens, whichever way it is launched.
        ButtonClickTracker.post(action)

        val upgradeTarget = MembershipUpgradeTarget().setPosition(source)

        if (forResult) {
            // With forResult, the result arrives in onActivityResult under requestCodeB.
            // Cancelling finishes the player, and any other result relaunches this activity's
            // intent.
            upgradeTarget.launchForResult(this, LoginAction.requestCodeB)
        } else {
            upgradeTarget.launch(this)
        }
    }


    /**
     * Checks whether a player gesture/control is currently allowed given ad, learning and live mode state.
     */
    private fun isActionAvailable(action: PlayerAction): Boolean {
        // A CastPlayer casts to null here, so isStarted is false while casting. SHOW_CONTROLLER,
        // VOLUME and BRIGHTNESS are then refused.
        val player = player as? KKTVExoPlayer
        // Playback counts as started only while no ad plays. During an ad, a live title is not
        // treated as playing live, so PLAY_PAUSE stays allowed.
        val isStarted = player?.started == true && player.adPlaying != true
        val isLive = currentState?.title?.isLiveContent == true
        val isPlayingLive = isLive && isStarted
        
        // Example: a live title with a started KKTVExoPlayer, no ad and learning off gives
        // isPlayingLive = true. FAST_FORWARD, REWIND, PLAY_PAUSE, SEEK and NEXT_EPISODE are
        // refused, while VOLUME and BRIGHTNESS are allowed.
        return when (action) {
            PlayerAction.FAST_FORWARD,
            PlayerAction.REWIND -> !learningHelper.isLearningActive &&
                    !isPlayingLive &&
                    SeekHelper.isSeekEnabled(seekBar)
            PlayerAction.PLAY_PAUSE -> !isPlayingLive
            PlayerAction.SHOW_CONTROLLER -> isStarted
            PlayerAction.BRIGHTNESS,
            PlayerAction.VOLUME -> !learningHelper.isLearningActive && isStarted
            PlayerAction.SEEK,
            PlayerAction.NEXT_EPISODE -> !isPlayingLive
        }
    }

    /**
     * Converts a quality into its resolution height, or -1 for any other quality.
     */
    private fun getResolutionHeight(quality: QualityPreference.Quality): Int {
        // These heights go to the player as selectedHeight and selectVideoQuality. AUTO and any
        // other quality yield -1.
        return when (quality) {
            QualityPreference.Quality.FULL_HD -> 1080
            QualityPreference.Quality.HD -> 720
            QualityPreference.Quality.SD -> 480
            QualityPreference.Quality.LD -> 360
            else -> -1
        }
    }


    /**
     * Finds every view and builds the helpers in dependency order. It must run before
     * observeViewModel and onNewIntent, because those use the helpers created here.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)

        val volumeChangedView = findViewById<PercentageColorView>(R.id.view_percentage_volume)
        val brightnessChangedView = findViewById<PercentageColorView>(R.id.view_percentage_brightness)


        layoutPlayer = findViewById(R.id.layout_player)
        progressBar = findViewById(R.id.progress_bar)
        playerView = findViewById(R.id.player_view)
        seekBar = findViewById(R.id.seek_bar)
        textVolume = findViewById(R.id.text_volume)
        textBrightness = findViewById(R.id.text_brightness)

        imageDownloaded = findViewById(R.id.image_episode_downloaded)

        textEpisodeName = findViewById(R.id.text_episode_name)
        textSubtitle = findViewById(R.id.text_subtitle)
        textSecondSubtitle = findViewById(R.id.text_second_subtitle)
        waterMarkController = findViewById(R.id.layout_watermark_without_controller)

        layoutLiveTag = findViewById(R.id.layout_live_tag)

        toolbarDetail = findViewById(R.id.tool_bar_detail)
        textAdsCountdown = findViewById(R.id.text_ads_countdown)

        toolbar.setNavigationIcon(
            StringProvider.getInstance().getDrawable(R.drawable.ico_back)
        )
        // The title text is cleared so the toolbar shows only its icons. The episode name goes to
        // textEpisodeName.
        toolbar.title = ""

        // The detail toolbar starts hidden in multi-window mode, matching
        // onMultiWindowModeChanged.
        toolbarDetail.visibility = if (isMultiWindow()) View.GONE else View.VISIBLE

        setSupportActionBar(toolbar)

        // The downloaded icon stays hidden until onPlaybackStarted calls updateDownloadedIcon.
        imageDownloaded.visibility = View.GONE

        completionTracker = EpisodeCompletionTracker(this)
        playbackTracker = ContextTracker(this)
        // The request type is fixed here from the account's premium or trial status at creation:
        // SVOD for premium or trial, AVOD otherwise.
        val requestController = RequestController(applicationContext).setRequestType(
            if (AccountSession.getInstance().isPremiumOrTrial()) PlaybackTokenRequest.MediumType.SVOD else PlaybackTokenRequest.MediumType.AVOD
        )
        // The heartbeat is built here but only started in startPlayback(info) or onResume, and
        // stopped in stopResumedWork.
        heartbeatHelper = PlaybackController(requestController)
        heartbeatHelper.setListener(playerEventListener)

        val gestureTutorialDoubleTap =
            findViewById<View>(R.id.layout_gesture_tutorial_double_tap)
        val gestureTutorialVerticalSlide =
            findViewById<View>(R.id.layout_gesture_tutorial_vertical_slide)

        gestureTutorialHelper = GestureHintController(
            gestureTutorialDoubleTap, gestureTutorialVerticalSlide
        )
        watermarkUIHelper = PlayerViewHolder(waterMarkController)
        childLockController = ChildLockController(
            findViewById(R.id.view_child_lock),
            progressBar
        )
        profileDebugHelper = DebugInfoOverlay(findViewById<View>(R.id.text_profile) as TextView)

        // The same local variable is reused for the quality label and the playback speed label.
        var textView = findViewById<TextView>(R.id.text_quality)

        qualityChooseHelper = QualityChooser(textView)

        textView = findViewById<TextView>(R.id.text_playback_speed)
        playbackSpeedChooseHelper = PlaybackSpeedPopup(textView)

        qualityChangeTipHelper = QualityToaster()
        mpdSourceTipHelper = DownloadingToast()
        scaledValue = ScaledValue()
        brightnessController = ScreenBrightnessController()
        // Drives the current-time text, the seek bar and the extra time info. Its listener is
        // connected to seekBarListener in initPlayerListeners.
        seekUIHelper = TickSeekBarListener(
            this,
            findViewById(R.id.text_current_time),
            seekBar,
            findViewById<View>(R.id.layout_extra_time_info),
            findViewById<View>(R.id.text_extra_time_info)
        )


        systemUIHelper = FullscreenController(this)
        audioFocusHelper = AudioFocusManager(this,
            object : AudioFocusManager.FocusListener {

                // Playback is only resumed if it was paused by a focus loss
                private var pausedByFocusLoss = false

                override fun onFocusLost() {
                    pausedByFocusLoss = true
                    player?.play()
                }

                override fun onFocusGained() {
                    if (pausedByFocusLoss) {
                        player?.resume()
                    }
                    // The flag is cleared on every gain, so a later gain after a normal pause does
                    // not resume playback.
                    pausedByFocusLoss = false
                }
            })
        // Watches for external output. Its listener is connected in initPlayerListeners and
        // detect() is called in onPlaybackStarted.
        outputDetector = CastDisplayController(
            this
        )
        qualityRecord = QualityPreference(
            this
        )

        // The HUD play and pause images are bound before playPauseController is handed to playControlHelper and
        // the overlay.
        playPauseController.bind(
            findViewById(R.id.image_hud_pause),
            findViewById(R.id.image_hud_play)
        )
        // Animation stays off by default. handleTap enables it for a single toggle.
        playPauseController.setAnimateEnabled(false)

        playControlHelper.bindSeekViews(
            findViewById(R.id.image_play_control_rewind),
            findViewById(R.id.text_play_control_rewind),
            findViewById(R.id.image_play_control_fast_forward),
            findViewById(R.id.text_play_control_fast_forward),
            playPauseController
        )

        // playbackTracker was assigned above, so the assertion cannot fail here.
        learningHelper = LearningPanel(
            findViewById(R.id.btn_learning),
            findViewById(R.id.layout_learning),
            findViewById<ViewGroup>(R.id.player_layout),
            findViewById(R.id.layout_subtitle),
            findViewById(R.id.layout_episode),
            playbackTracker!!
        )

        // systemUIHelper, playPauseController, playControlHelper and learningHelper must already exist, since
        // the overlay takes them at construction.
        controllerVisibilityHelper = PlayerOverlay(
            systemUIHelper,
            findViewById(R.id.layout_controller),
            playPauseController,
            playControlHelper,
            learningHelper,
            toolbar,
            findViewById(R.id.layout_player_seek_panel),
            findViewById(R.id.view_background_controller),
            findViewById(R.id.view_background_toolbar),
            findViewById(R.id.text_sign_up_now),
            findViewById(R.id.view_lock),
            findViewById(R.id.layout_chromecast_hint),
            findViewById(R.id.text_remove_ads),
            findViewById(R.id.btn_back)
        )
        seekControls.bindViews(
            findViewById(R.id.layout_touch_rewind),
            findViewById(R.id.text_playback_rewind),
            findViewById(R.id.layout_touch_fast_forward),
            findViewById(R.id.text_playback_fast_forward)
        )


        val recommendListPanel = findViewById<View>(R.id.layout_recommend_list_right_panel)
        recommendHelper = RelatedTitlesPanel(
            controllerVisibilityHelper,
            recommendListPanel,
            recommendListPanel.findViewById(R.id.layout_close),
            recommendListPanel.findViewById<View>(R.id.recycler_recommend_title) as RecyclerView
        )

        playerEpisodeUIHelper = EpisodeListPanel(
            findViewById(R.id.layout_player_episode)
        )

        episodeLayoutHelper = PlayButtonBinder()

        nextButtonController = NextEpisodeController(
            findViewById(R.id.image_next)
        )


        // The gesture detector forwards to PlayerGestureListener, whose callback is connected to
        // gestureCallback in initPlayerListeners.
        gestureControlListener = PlayerGestureListener()
        gestureDetector = GestureDetector(this, gestureControlListener!!)
        // PlayerView's own controller never shows or hides on touch. The overlay manages
        // controller visibility.
        playerView.setControllerAutoShow(false)
        playerView.setControllerHideOnTouch(false)

        // Every touch goes to the gesture detector and then to onTouchEnd, which ends scroll
        // gestures. Returning true keeps the rest of each touch sequence coming to this view.
        layoutPlayer.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event)
            gestureControlListener?.onTouchEnd(event)
            true
        }

        pipHelper = PipController(this)
        playbackNotification = PlaybackNotification(this)


        mediaTrackChooseHelper = TrackChooser(
            findViewById(R.id.layout_subtitle)
        )

        // Edge size of seek thumbnails, read from resources.
        val edgeSizeThumbnail =
            StringProvider.getInstance().getDimension(R.dimen.edge_size_thumbnail)

        thumbnailPreview = ThumbnailPreview(this, edgeSizeThumbnail).also {
            it.bindViews(
                findViewById(R.id.layout_player_thumbnail),
                findViewById(R.id.image_thumbnail),
                findViewById(R.id.text_seek_current_time)
            )
        }

        volumeIndicator = VolumeIndicator(
            textVolume, volumeChangedView
        )
        brightnessIndicator = BrightnessIndicator(
            textBrightness, brightnessChangedView
        )
        // Each media-session command is dropped when isActionEnabled rejects its action. All of
        // them do nothing while player is null.
        eventHub.activate(this, object : MediaSessionManager.ControlListener {

            override fun play() {
                if (!isActionAvailable(PlayerAction.PLAY_PAUSE)) {
                    return
                }
                // The media session's state is updated after the player starts, using the player's
                // new state and position.
                player?.also { mediaPlayer ->


                    mediaPlayer.startPlayback()

                    eventHub.updatePlaybackState(
                        mediaPlayer.state,
                        mediaPlayer.position.toLong()
                    )
                }
            }

            override fun pause() {
                if (!isActionAvailable(PlayerAction.PLAY_PAUSE)) {
                    return
                }
                // The pause passes null as the end reason, as updateControllerState also does.
                player?.also { mediaPlayer ->


                    mediaPlayer.pausePlayback(null)

                    eventHub.updatePlaybackState(
                        mediaPlayer.state,
                        mediaPlayer.position.toLong()
                    )
                }
            }

            override fun fastForward() {
                if (isActionAvailable(PlayerAction.FAST_FORWARD)) {
                    seekForward()
                }
            }

            override fun rewind() {
                if (isActionAvailable(PlayerAction.REWIND)) {
                    seekBackward()
                }
            }

            override fun skipToNext() {
                if (isActionAvailable(PlayerAction.NEXT_EPISODE)) {
                    // Skip-to-next clicks the on-screen next button, so the media session shares
                    // the button's own handler.
                    val next = findViewById<View>(R.id.image_next)
                    next?.performClick()
                }
            }

            // Shows the current volume while the indicator is hidden
            override fun skipToPrevious() {
                val volumeIndicator = this@NewPlayerActivity.volumeIndicator
                if (volumeIndicator != null && !volumeIndicator.isShown()) {
                    val vol = getVolume()
                    val maxVol = getMaxVolume()
                    volumeIndicator.showVolume(maxVol.toDouble(), vol.toDouble())
                    // The indicator is marked as not shown right after displaying, so the next
                    // command can show it again.
                    volumeIndicator.clearShown()

                    // Syncs the gesture volume with the device volume, so the next vertical drag
                    // starts from the current level.
                    scaledValue?.setValue(vol)
                }
            }
        })

        // Created last, but used by onSeekStart and updateControllerState, both of which can only
        // fire after setup.
        guestPromptController = GuestPromptController(this)
    }

    private fun isMultiWindow(): Boolean {
        // Multi-window mode exists only from API 24. Older devices always report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInMultiWindowMode else false
    }


    private val isLastEpisode: Boolean
        get() {
            if (currentState!!.title.serials.isEmpty()) return false
            val lastEpisode = currentState!!.title.serials[currentState!!.title.serials.size - 1]
            if (lastEpisode.episodes.isEmpty()) return false
            val episodes = lastEpisode.episodes
            val lastEpisodeID = episodes[episodes.size - 1].id

            return lastEpisodeID == currentState!!.episode.id
                    && currentState!!.title.isEnd
        }

    /**
     * Must run before onNewIntent, because initPlayerListeners calls viewModel.requestPlayback.
     */
    private fun observeViewModel() {
        // Initialize |ViewModel| and observe on data changes.
        viewModel = ViewModelProvider(this, PlayerViewModelFactory()).get(PlayerViewModel::class.java)
        // Each LiveData stream is handed to an observer object built with this activity: playback
        // info, failures, subtitle cues by language, and subtitle cues.
        observeLiveData(viewModel.playbackLiveData, PlaybackAcquiredFunction(this))
        observeLiveData(viewModel.failureLiveData, PlaybackFailureFunction(this))
        observeLiveData(viewModel.subtitleCuesByLanguageLiveData, SubtitleCuesFunction(this))
        observeLiveData(viewModel.subtitleCuesLiveData, ThumbnailLoadedFunction(this))

        // Unregistered in onDestroy.
        EventBus
                .getInstance()
                .register(eventBusListener)

        PlayerObserverRegistry.observer.addObserver(playerListener)
    }

    /**
     * Send heartbeats while online, not casting and not playing a downloaded
     * episode; stop them otherwise.
     */
    private fun updateHeartbeat() {
        val isOnline = NetworkStatusHelper.getInstance().isOnline

        if (isOnline && !isCastConnected
                && !App.offline.isDownloaded(transition.episode.id)) {
            heartbeatHelper.onPlayerStateChanged(player)

        } else {
            heartbeatHelper.stop()
        }
    }

    companion object {

        /**
         * Expired users go straight to the upgrade page. Every other role, and a missing user,
         * goes to login with requestCodeA, whose result onActivityResult handles.
         */
        private fun onRemoveAdClick(activity: NewPlayerActivity, p: View) {
            when (AccountSession.getSharedInstance().user?.role) {
                User.Role.EXPIRED ->
                    activity.showUpgradeDialog(AccountEvents.PageSource.AVOD_REMOVE_AD)
                else -> {
                    // Set before the callback is built, because the callback reads signUpButton for
                    // the button position.
                    activity.signUpButton = CallToSigningEvent.CallToSigningButton.AVOD_REMOVE_AD
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.remove_ad_to_sign_up)
                    // Jump from remove ads.
                    LoginAction()
                            .addCallback(CallToSigningEvent().withButtonPosition(activity.signUpButton))
                            .launchForResult(
                                    activity, LoginAction.requestCodeA)

                }
            }
        }
        /**
         * Same split as onRemoveAdClick, but login uses requestCodeC. Any non-cancelled result
         * relaunches playback.
         */
        private fun onSvodTipClick(activity: NewPlayerActivity, v: View) {
            when (AccountSession.getSharedInstance().user?.role) {
                User.Role.EXPIRED ->
                    activity.showUpgradeDialog(AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT)
                else -> {
                    activity.signUpButton = CallToSigningEvent.CallToSigningButton.SVOD_TIP
                    // Play from top left SVOD tip.
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.osd_tips_to_sign_up)
                    LoginAction()
                            .addCallback(CallToSigningEvent().withButtonPosition(activity.signUpButton))
                            .launchForResult(
                                    activity, LoginAction.requestCodeC)

                }
            }
        }
        /**
         * These three handlers are bound to the overlay in onPlaybackStarted.
         */
        private fun onCloseClick(activity: NewPlayerActivity, v: View) {
            activity.finish()
        }
    }


    /**
     * Applies one playback info: stores it, sets up trackers and track menus, builds or updates
     * the player, starts the heartbeat and prepares ads. It ends with refreshEpisodeInfo.
     */
    @MainThread
    internal fun startPlayback(e: PlayerViewModel.PlaybackInfo) {
        currentState = e
        // Clearing the deep-link id lets onResume, onPause and onPlaybackStarted do their full
        // work from now on.
        episodeId = ""
        val isDownloaded = App.offline.isDownloaded(e.episode.id)
        // Extra titles are recognised by "extra" in the title id, as initPlayerListeners builds
        // for episode ids containing "tr". Extras get no ad tracking.
        val isExtra = currentState!!.title.id.contains("extra")
        if (!isDownloaded) {
            // Thumbnails are requested only for streamed episodes. Downloaded ones skip the fetch.
            viewModel.fetchThumbnail(e.episode, true)
        }
        // Ad tracking and an auto-hiding, hidden controller apply only online, for non-premium
        // users, on AVOD episodes that are not extras.
        if (
            NetworkStatusHelper.getInstance().isOnline &&
                !AccountSession.getSharedInstance().isPremiumOrTrial() &&
                currentState!!.episode.isAvod &&
                !isExtra
        ) {
            controllerVisibilityHelper.setAutoHide(true)
            controllerVisibilityHelper.hideControls()
            analytics = AdVideoTracker().also { it.setTitleAndEpisode(e.title, e.episode) }
        }

        // The resume position from onPause or a deep link is applied only to the same episode. For
        // example, offset=90 on the same episode gives an offset of 90000 ms.
        if (lastPosition.first == e.episode.id) {
            e.episode.offset = lastPosition.second!!.toLong()
        }

        // the transition's start position is given in seconds
        when (transition.startSeconds != -1) {
            // An startSeconds of -1 means no start position. Any other value overrides the resume
            // offset set above, e.g. 90 becomes 90000.
            true -> e.episode.offset = transition.startSeconds * 1000L
            else -> {}
        }

        // Analytics gets the new title and episode before the player is built with it.
        playbackTracker?.let { it.setTitleAndEpisode(e.title, e.episode) }

        val subtitles: ArrayList<Tags> = arrayListOf()
        // Each subtitle map entry becomes a Tags item built from its key and value.
        currentState!!.episode.subtitleUrls.forEach { subtitles.add(Tags("", it.key, it.value)) }
        mediaTrackChooseHelper.show(
            this,
            currentState!!.episode,
            subtitles,
            currentState!!.episode.audioList,
            findViewById<View>(R.id.player_view),
            window,
            isCastConnected,
            isCastAtvSession
        )
        nextButtonController?.setEpisode(currentState!!.title, currentState!!.episode)
        episodeLayoutHelper?.let {
            it.bindPlayButton(
                findViewById<View>(R.id.layout_episode),
                player,
                currentState!!.title,
                currentState!!.episode,
                playerEpisodeUIHelper
            )
        }

        learningHelper.hideControls()
        // autoPlay is false, so playback begins only when preparePlayback or the ad flow starts
        // it. Non-premium users are capped at a 480 px height, and AUTO quality passes -1.
        val params =
            KKTVExoPlayer.PlayerParameters().apply {
                playerView = this@NewPlayerActivity.playerView
                context = this@NewPlayerActivity
                playbackInfo = currentState!!
                analytics = playbackTracker
                selectedHeight = getResolutionHeight(qualityRecord.quality)
                primaryLanguage = mediaTrackChooseHelper.getSubtitle()
                secondaryLanguage = mediaTrackChooseHelper.getSecondarySubtitle()
                audioLanguage = mediaTrackChooseHelper.audio
                playbackSpeed = playbackSpeedChooseHelper.currentSpeed
                autoPlay = false
                volumeEnabled =
                    AppSettings.getInstance()?.playbackPreferences?.isVolumeEnabled ?: (false)
                // Downloaded episodes give the player the stored offline episode. Streamed ones
                // pass null.
                episode = if (isDownloaded) App.offline.getEpisode(e.episode.id) else null
                if (!AccountSession.getSharedInstance().isPremiumOrTrial()) {
                    maxHeight = 480
                }
                adsListener = this@NewPlayerActivity.adsListener
            }

        when {
            // A connected Cast session reuses an existing CastPlayer or creates one with the
            // current subtitle choices.
            isCastConnected -> {
                if (player == null)
                    player =
                        CastPlayer(
                            this,
                            findViewById<View>(R.id.image_cast_still) as ImageView,
                            CastData(
                                mediaTrackChooseHelper.getSubtitle(),
                                mediaTrackChooseHelper.getSecondarySubtitle(),
                                mediaTrackChooseHelper.isSubtitleEnabled(),
                            )
                        )
                playPauseController.refresh(player)
                player?.setListener(playbackListener)
            }
            // An existing KKTVExoPlayer is updated in place. This is reached only when
            // startPlayback(info) runs again before onNewIntent or stopCastSession clears the
            // player.
            player is KKTVExoPlayer -> {
                (player as KKTVExoPlayer).updateParameters(params)

                // The player observes the activity lifecycle. LifecycleRegistry ignores an
                // observer that is already added, and onNewIntent removes it again.
                lifecycle.addObserver(player!! as KKTVExoPlayer)
            }
            else -> {
                player =
                    KKTVExoPlayer(params).apply {
                        // The pipCheck lambda returns true only while the activity is not in PiP.
                        // The player's callbacks go to the shared listeners.
                        pipCheck = { !pipHelper.isInPip() }
                        playbackCallback = playbackListener
                        subtitleListener = subtitleTextListener
                        readyCallback = readyListener
                    }

                lifecycle.addObserver(player!! as KKTVExoPlayer)
            }
        }

        eventHub.updateMetadata(this, e.title, e.episode)

        mpdSourceTipHelper.showDownloadingWarning(this, e.episode)
        // The gesture volume range runs from the current device volume up to the device maximum.
        scaledValue?.apply { setRange(this@NewPlayerActivity.getVolume(), this@NewPlayerActivity.getMaxVolume()) }
        brightnessController?.applyBrightness(window)
        // The quality-switch toast is set up only for streamed episodes.
        if (!isDownloaded) qualityChangeTipHelper.init(this)
        heartbeatHelper.updateTokens(e.title.id, e.episode.id)
        eventHub.updatePlaybackState(player?.state, e.episode.offset)

        // The heartbeat runs only for local playback of a streamed episode. Casting and downloads
        // skip it.
        when {
            !isCastConnected && !isDownloaded ->
                heartbeatHelper.start(
                    e.playbackToken,
                    e.deviceId,
                    e.title.id,
                    e.episode.id
                )
        }

        // Attaches the playback listener to this player with the title, episode and download flag.
        // The true argument is passed on every call.
        playbackListener.attach(this, player, playPauseController, recommendEndHandler, e.title, e.episode, true, isDownloaded)
        // The heartbeat's error handler shows its dialogs over this player.
        playerEventListener.attach(this, player, e.episode)

        // Local playback of a title without a parent title prepares the KKTVExoPlayer, first
        // loading a rewarded ad or ad tag when applicable. Casting, or a title that has a parent
        // title id, only sets the content on the player.
        when {
            !isCastConnected &&
                e.title.parentTitleId.isNullOrEmpty() -> {
                // In the rewarded-ad variant, a loaded ad is shown with AdRequestCallback holding
                // the parameters. If loading fails, playback is prepared directly. The cast to
                // KKTVExoPlayer holds because this branch requires no Cast connection.
                if (RewardedAdExperiment.isRewardedAdVariant()) {
                    RewardedAdManager.instance.trackEpisode(e.title, e.episode)
                    RewardedAdManager.instance.loadRewardedAd(this) { success ->
                        if (success) {
                            RewardedAdManager.instance.showRewardedAd(this, AdRequestCallback(this, isExtra, params, e))
                        } else {
                            (player as KKTVExoPlayer).preparePlayback()
                        }
                    }
                } else {
                    // adTagUri must be set before preparePlayback() so the player sees it. A
                    // non-empty url implies inStreamAd is non-null, which is what the !! relies
                    // on.
                    if (!AccountSession.getSharedInstance().isPremiumOrTrial() &&
                        !inStreamAd?.url.isNullOrEmpty()
                    ) {
                        // The ad source is recorded for analytics before the ad tag is built from
                        // the ad url and source.
                        analytics?.adSource = inStreamAd?.source ?: ""

                        params.adTagUri =
                            PlaybackAdUrlBuilder.buildAdUrl(
                                e,
                                inStreamAd!!.url,
                                inStreamAd!!.source,
                                getString(R.string.app_id),
                                getString(R.string.pair_host)
                            )
                    }
                    (player as KKTVExoPlayer).preparePlayback()
                }
            }
            else -> player?.setContent(e.title, e.episode)
        }

        // A fresh completion tracker is created for every episode.
        completionTracker = EpisodeCompletionTracker(this)
        recommendHelper.bindTitle(e.title)
        customTabsLauncher.bindService(this)
        // Shows the new episode name and episodes, and clears heartbeatStarted.
        refreshEpisodeInfo()
    }

    /**
     * Maps each failure from the ViewModel to a dialog, the upgrade page or the disallow screen.
     * Most dialogs end the activity.
     */
    internal fun handleFailure(failure: Failure) {
        when (failure) {
            is Failure.GeoRestrictionError -> {
                // A geo restriction reuses the download-error dialog with its ILLEGAL_IP message.
                showPlaybackError(DownloadError.ILLEGAL_IP)
            }
            is PlayerViewModel.NoPermissionFailure -> {
                when {
                    // Guests get the disallow screen, expired users get the upgrade prompt, and
                    // other roles get the general error. Before the playback info arrives, the
                    // title is the one the player was opened for.
                    AccountSession.getSharedInstance().isGuest() -> {
                        DisallowPlayTarget().apply {
                            setTitle(currentState?.title ?: transition.title)
                        }
                            .launch(this)
                    }
                    AccountSession.getSharedInstance().user?.role ==
                        User.Role.EXPIRED -> {
                        // The upgrade page is opened for a result (requestCodeB), so cancelling it
                        // ends the player.
                        showUpgradeDialog(AccountEvents.PageSource.AVOD_EPISODE_END, true)
                    }
                    else -> showPlaybackError()
                }
            }
            is PlayerViewModel.FreeTrialFailure ->
                showUpgradeDialog(AccountEvents.PageSource.UNKNOWN)
            is PlayerViewModel.PlaybackUseCaseFailure -> showLivePermissionDenied()
            is Failure.Disconnection -> {
                // When offline, a downloaded episode is played again from the transition's title
                // and episode alone, without server-supplied tokens. Otherwise the general error
                // dialog is shown.
                when {
                    App.offline.isDownloaded(transition.episode.id) ->
                        startPlayback(
                            transition.run {
                                PlayerViewModel.PlaybackInfo(title, episode, "", "", "")
                            }
                        )
                    else -> showPlaybackError()
                }
            }
            is PlayerViewModel.InvalidTitleFailure ->
                showPlaybackError(DownloadError.TITLE_INVALID)
            else -> {
                showPlaybackError()
            }
        }
    }

    /*
     * The toolbar is shown only while the controller flag is off and the activity is not in multi-window mode.
     */
    private fun setControllerVisible(isVisible: Boolean) {
        // Seeking is disabled exactly while the flag is on.
        controllerShown = isVisible
        if (!isVisible) {
            controllerVisibilityHelper.setSeekDisabled(false)
        } else {
            controllerVisibilityHelper.setSeekDisabled(true)
        }

        // toggle info. hide if current is split screen mode.
        toolbarDetail.visibility =
            if (isMultiWindow().not() && !isVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Rebuilds the menu so onCreateOptionsMenu re-evaluates the player group against the new
        // flag.
        invalidateOptionsMenu()
    }

    internal fun setLearningSubtitles(subtitles: HashMap<String, List<WebvttCue>>) {
        // The map is keyed by language, with the cue list for each.
        learningHelper.cueMap = subtitles
    }

    internal fun setThumbnailCues(cues: List<WebvttCue>) {
        // Cues are dropped when the episode has no thumbnail URL or thumbnailPreview is not set.
        currentState?.episode?.thumbnailUrl?.let { thumbnailPreview?.setThumbnails(it, cues) }
    }


    // cast output detected
    private fun onCastOutputDetected() {
        // Only local playback reacts, and only once the activity has reached CREATED. Playback is
        // paused with the ERROR reason before any prompt appears.
        val castingPlayer = player
        if (castingPlayer is KKTVExoPlayer && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            castingPlayer.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR)
            val accountSession = AccountSession.getSharedInstance()
            if (accountSession.isPremiumOrTrial()) {
                // Premium or trial users get a notice. Its cancel button finishes the activity.
                AlertDialogFactory.showSimpleDialog(this, "", getString(R.string.output_detected), DialogButton(getString(R.string.got_it), null), null, DialogButton(getString(R.string.cancel)) { _, _ -> finish() }, null, false)
            } else {
                val user = accountSession.user
                if (user?.role === User.Role.EXPIRED) {
                    // Expired users get the upgrade prompt with the AVOD_CAST source.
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
                    // Set before the prompt, because the login callback reads signUpButton when the
                    // button is tapped.
                    signUpButton = CallToSigningEvent.CallToSigningButton.AVOD_CAST
                    PromptDialogs.showSignInPrompt(
                            this,
                            getString(R.string.play_zone_limit),
                            getString(R.string.sign_up_tip_chrome_cast),
                            null,
                            null,
                            { LoginAction().addCallback(CallToSigningEvent().withButtonPosition(signUpButton)).launchForResult(this@NewPlayerActivity, LoginAction.requestCodeA) },
                            null,
                            null,
                            ButtonClickTracker.ButtonAction.vip_episode_to_sign_up
                    )
                }
            }
        }
    }

    /**
     * Seeks ahead by the seek interval, which is given in seconds. It stops 3 seconds before the
     * end and moves the seek bar with the player.
     */
    private fun seekForward() {
        player?.let {
            // For example, position 100000 with a 10-second interval gives 110000. With duration
            // 112000, the cap below moves it back to 109000.
            var pos = it.position + playControlHelper.getSeekInterval() * 1000
            // stay at least 3 seconds before the end
            if (pos >= it.duration - 3000) {
                pos = it.duration - 3000
            }
            pos = Math.min(it.duration, pos)
            it.seekTo(pos)
            // The bar is set directly so it shows the new position at once.
            seekBar.progress = pos.toInt()
            learningHelper.scheduleSync()
        }
    }

    /**
     * Toggles play/pause through updateControllerState, then refreshes the controller.
     */
    private fun togglePlaybackAndShowController() {
        updateControllerState()
        controllerVisibilityHelper.setAdMode()
    }

    private fun seekBackward() {
        player?.let {
            // Clamped at zero. Position 5000 with a 10-second interval seeks to 0.
            val pos = Math.max(0, it.position - playControlHelper.getSeekInterval() * 1000)
            it.seekTo(pos)
            seekBar.progress = pos.toInt()
            learningHelper.scheduleSync()
        }
    }

    /**
     * Relaunches the current title and episode as a new play target at the player's position in
     * whole seconds, for example 95400 ms becomes 95, or -1 without a player. trialEnabled is set,
     * so onNewIntent does not skip it as a repeat of the same episode.
     */
    internal fun startPlayback() {
        val title = currentState?.title ?: transition.title
        EpisodePlayTarget()
                .setTitle(title)
                .setEpisode(currentState?.episode ?: transition.episode)
                .setVipRestricted(false)
                .setStartSeconds(if (player != null) player!!.position / 1000 else -1)
                .setTrialEnabled(true)
                .setLocation(PlaySource.UNKNOWN)
                .launch(this)
    }

    private fun showPlaybackError() {
        // Online, the failure is treated as a playback error. Offline, the network message is
        // used.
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
     * Toggles between PLAYING and PAUSED. In any other state it only turns animation off.
     * showGuideTips decides whether pausing also shows the guest prompt.
     */
    private fun updateControllerState(showGuideTips: Boolean = true) {
        player?.let {
            if (it.state === AbstractPlayer.PlayerState.PLAYING || it.state === AbstractPlayer.PlayerState.PAUSED) {
                if (!learningHelper.isLearningActive) {
                    // The gesture hint appears on every toggle unless learning mode is active.
                    gestureTutorialHelper.showHint(player)
                }
                if (player?.state === AbstractPlayer.PlayerState.PLAYING) {
                    player?.pausePlayback(null)
                    if (showGuideTips) {
                        guestPromptController.show(supportFragmentManager)
                    }
                } else {
                    player?.startPlayback()
                    // Only a resume is reported to analytics here. The pause passes a null end
                    // reason.
                    playbackTracker?.trackPlayingStarted(player!!, seekBar.progress)
                }
            }
        }
        playPauseController.setAnimateEnabled(false)
    }

    /**
     * Releases the current player and relaunches the play target, so startPlayback(info) builds a
     * player matching the new Cast state. Does nothing before the first playback info.
     */
    internal fun stopCastSession() {
        if (currentState != null) {
            player?.let {
                // Pauses first, so the saved offset and the tracked stop both reflect a halted
                // player.
                it.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR)
                if (it.state === AbstractPlayer.PlayerState.PLAYING || it.state === AbstractPlayer.PlayerState.PAUSED) {
                    // The seek bar's millisecond progress becomes the episode offset only when
                    // something was actually playing or paused.
                    currentState!!.episode.offset = seekBar.progress.toLong()
                }
                if (it is KKTVExoPlayer) {
                    // Only local playback reports the CAST stop reason.
                    playbackTracker?.trackPlayingStopped(it, seekBar.progress, VideoPlaybackTracker.PlaybackEndReason.CAST, null)
                }
                it.release()
                // Cleared, so startPlayback(info) creates a new player instead of reusing this
                // one.
                player = null
                gestureTutorialHelper.hideHints()
            }
            startPlayback()
        }
    }

    private fun updateDownloadedIcon() {
        // Requires currentState. It is called from download callbacks for the current episode and
        // from onPlaybackStarted.
        if (App.offline.isDownloaded(currentState!!.episode.id)) {
            imageDownloaded.visibility = View.VISIBLE
            if (App.offline.isExpired(currentState!!.episode.id)) {
                // An expired offline license gets its own icon. A valid one gets the downloaded
                // icon.
                imageDownloaded.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.ic_img_license_expired))
            } else {
                imageDownloaded.setImageDrawable(StringProvider.getInstance().getDrawable(R.drawable.img_downloaded))
            }
        } else {
            imageDownloaded.visibility = View.GONE
        }
    }

    private fun setSubtitleBackground(enabled: Boolean) {
        // The enabled state uses the rounded dark drawable and the disabled state the transparent
        // color. Both subtitle views and a Cast receiver get the same setting.
        val resId = if (enabled) R.drawable.shape_black_b3_radius_4dp else R.color.transparent
        textSubtitle.setBackgroundResource(resId)
        textSecondSubtitle.setBackgroundResource(resId)
        (player as? CastPlayer)?.setSubtitleBackgroundEnabled(enabled)
    }

    fun reportPlayerOpen() {
        // The cast-button location is tracked only when the transition has both a title and an
        // episode.
        if (transition.title != null && transition.episode != null) {
            val castButtonEvent = CastButtonEvent()
            castButtonEvent.setTitleAndEpisode(transition.title, transition.episode)
            castButtonEvent.trackLocation(CastButtonEvent.CastButtonLocation.PLAYER)
        }
    }


    /**
     * Connects every helper to its listener object, shows the target's name and live tag, resolves
     * the title and episode to request, and asks the ViewModel for playback. It is called from
     * onNewIntent on both of its paths.
     */
    private fun initPlayerListeners() {

        // The progress bar stays visible while the request is in flight.
        progressBar.visibility = View.VISIBLE

        addListener(gestureControlListener!!.callback, gestureCallback)
        addListener(seekUIHelper!!.listener, seekBarListener)
        addListener(systemUIHelper, fullscreenListener)
        addListener(qualityChooseHelper, qualityListener)
        addListener(mediaTrackChooseHelper, trackListener)
        addListener(playbackSpeedChooseHelper, speedPopupListener)
        addListener(playPauseController, playPauseListener)
        addListener(playerEpisodeUIHelper, episodePanelCallback)
        addListener(outputDetector, outputDetectorListener)
        addListener(playControlHelper, seekButtonListener)

        addListener(seekControls, seekControlListener)
        addListener(learningHelper, learningListener)

        // Each new target starts out of fullscreen.
        systemUIHelper.exitFullscreen()

        textEpisodeName.text = buildFullTitleName(transition.title, transition.episode)
        layoutLiveTag.visibility =
            if (transition.title.isLiveContent) View.VISIBLE else View.GONE

        val offlineObserver = App.offline
        // For a deep link, the download store decides whether the episode and title come from it
        // or are built from the id.
        val isOffline = offlineObserver.isDownloaded(episodeId)

        // Without a deep-link id, the transition's episode is used. Otherwise a downloaded episode
        // comes from the store, and a streamed one is a bare Episode carrying only the id.
        val episode =
            if (episodeId.isEmpty()) {
                transition.episode
            } else {
                if (isOffline) {
                    offlineObserver.getEpisode(episodeId)
                } else Episode().apply { id = episodeId }
            }

        val offlineTitle =
            if (episodeId.isEmpty()) {
                transition.title
            } else {
                // the title id is built from the first 8 characters of the episode id
                val code = if (episodeId.length >= 8) {
                    episodeId.substring(0, 8) + if (episodeId.contains("tr")) "extra" else ""
                } else ""

                if (isOffline) {
                    // A downloaded episode's title is read from the store by episode id.
                    offlineObserver.getTitle(episode.id)
                } else Title().apply { id = code }
            }

        // Marks the heartbeat as handled until refreshEpisodeInfo clears the flag after playback
        // info is applied.
        heartbeatStarted = true

        thumbnailPreview?.reset()

        val preprocessor = VttSubtitleFilter

        // viewModel exists only after observeViewModel, which onCreate runs before onNewIntent.
        // Related titles are always requested, and the offline flag is checked against the
        // resolved episode id.
        viewModel.requestPlayback(
            title = offlineTitle,
            episode = episode,
            deviceIDProvider = DeviceIdProvider.getInstance()!!,
            needRelatedTitle = true,
            isOffline = offlineObserver.isDownloaded(episode.id),
            downloadRequest = DownloadRequest(this, episode.dashUrl, episode.id),
            getSubtitlePaths = preprocessor
        )
    }

    override fun finish() {
        // The player end is tracked after the base finish. Guests also get the leave-player
        // sign-up event, posted 300 ms later.
        super.finish()

        player?.let {
            playbackTracker?.trackPlayerEnded(it)
        }

        val session = AccountSession.sharedInstance

        if (session.isGuest()) {
            EventBus.instance.postDelayed(ButtonClickTracker.ButtonAction.leave_player_to_sign_up, 300L)
        }
    }

    private fun refreshEpisodeInfo() {
        // Clearing the flag lets the next onResume start the heartbeat again if it was stopped.
        heartbeatStarted = false

        currentState.also { state ->
            textEpisodeName.text = buildFullTitleName(
                state!!.title,
                state.episode
            )

            invalidateOptionsMenu()

            // Rebuilds the episode list for the new title and episode, with the current player.
            playerEpisodeUIHelper.initEpisodes(this, state.title, state.episode, player)
            layoutLiveTag.visibility =
                if (currentState?.title?.isLiveContent == true) View.VISIBLE else View.GONE
        }
    }

    fun showPlaybackError(error: DownloadObserverHub.DownloadError) {
        val message: String
        val activity = this@NewPlayerActivity

        // Every DownloadError value sets message, so the dialog text always comes from one of
        // these resources.
        when (error) {
            DownloadObserverHub.DownloadError.TITLE_INVALID -> {
                message = activity.getString(R.string.offline_title_invalid)
            }

            DownloadObserverHub.DownloadError.LICENSE_UPDATE_FAILED -> {
                message = activity.getString(R.string.title_invalid_dialog_description)
            }

            DownloadObserverHub.DownloadError.ILLEGAL_IP -> {
                message = activity.getString(R.string.geo_restriction_in_player)
            }
        }

        if (!message.isBlank()) {
            // The OK button passes the dialog to playbackListener.finishActivity, which ends the
            // player. The dialog is shown with false as its last argument.
            val okButton = DialogButton(
                activity.getString(R.string.label_i_know),
                { di, okWhich ->
                    this@NewPlayerActivity.playbackListener.finishActivity(
                        activity,
                        di
                    )
                })

            AlertDialogFactory.showSimpleDialog(
                activity, "", message,
                okButton, null, null, null, false
            )
        }
    }

    /**
     * Routes results from the login and upgrade pages. Most cancellations end the player, and
     * successes either relaunch playback or show the upgrade page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request 2001, only a cancellation matters: it finishes the activity.
        if (requestCode == 2001) {

            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        } else if (requestCode == LoginAction.requestCodeB) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            } else {
                // After an upgrade opened for a result, the activity's current intent is started
                // again, so playback restarts under the new membership.
                startActivity(intent)
            }
        } else if (requestCode == LoginAction.requestCodeC) {
            // After logging in from the SVOD tip, any result that is not a cancellation relaunches
            // playback.
            if (resultCode != Activity.RESULT_CANCELED) {
                startPlayback()
            }
        } else if (requestCode == LoginAction.requestCodeA) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            } else {
                val state = currentState
                val episode = state?.episode

                // b is true only when the episode reports it cannot be played with the new role.
                // With no playback info yet, b is false.
                val b = episode?.canPlayback(
                    AccountSession
                        .sharedInstance
                        .user?.role,
                ) == false

                if (b) {
                    showUpgradeDialog(mapUpgradeSource())
                } else {
                    if (AccountSession.sharedInstance.isPremiumOrTrial()) {
                        // A premium or trial user after login gets the ad cue ticks removed from
                        // the seek bar. Others are sent to the upgrade page for the button
                        // recorded in signUpButton.
                        seekBar.clearTicks()
                    } else {
                        showUpgradeDialog(mapUpgradeSource())
                    }
                }
            }
        }
    }

    /**
     * Back is offered in turn to the episode panel, the track menu and the learning panel. Only
     * when none of them consumes it does the player track LEAVE and close.
     */
    override fun onBackPressed() {
        if (!playerEpisodeUIHelper.handleBack()) {
            if (!mediaTrackChooseHelper.dismissMenu()) {
                if (!learningHelper.dismissIfActive()) {

                    val stream = player

                    if (stream != null) {
                        playbackTracker?.trackPlayingStopped(
                            stream, seekBar.progress,
                            VideoPlaybackTracker.PlaybackEndReason.LEAVE, null
                        )
                    }

                    // When PiP was requested, the app's launch intent is started in a new task,
                    // reset if needed, before this activity finishes, so the user returns to the
                    // app rather than to the previous screen.
                    if (pipHelper.isPipRequested()) {

                        val context = this@NewPlayerActivity
                        val pm = context.packageManager
                        val name = context.application.packageName

                        val intent = pm.getLaunchIntentForPackage(name)!!
                        intent.setPackage(null)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

                        context.startActivity(intent)
                        finish()
                    } else {
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Widths below 340 dp count as narrow. At 320 dp, a hidden controller flag is switched on,
        // which hides the toolbar detail and disables seeking. At 360 dp, a raised flag is
        // switched off.
        val isNarrow = resources.configuration.screenWidthDp < 340

        // setControllerVisible runs only when the narrow state differs from controllerShown, so
        // repeated changes within one width class do nothing.
        if (!controllerShown && isNarrow) {
            setControllerVisible(isNarrow)
        } else if (controllerShown && !isNarrow) {
            setControllerVisible(isNarrow)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_player)
        // Sensor landscape lets the device turn between both landscape directions but never to
        // portrait.
        lockLandscape()

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Views and helpers first, then the ViewModel, then the intent, because onNewIntent relies
        // on both.
        initViews()
        observeViewModel()
        onNewIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The player menu is inflated only for local playback with no ad playing. Its group is
        // hidden in multi-window mode or while the controller flag is set.
        val target = player as? KKTVExoPlayer

        if (target != null && !target.adPlaying) {
            menuInflater.inflate(R.menu.menu_player, menu)

            val item = menu.findItem(R.id.report)

            item.setIcon(StringProvider.getInstance().getDrawable(R.drawable.img_report))
            menu.setGroupVisible(
                R.id.player_menu_group,
                !(isMultiWindow() || controllerShown)
            )
            return super.onCreateOptionsMenu(menu)
        }

        // A CastPlayer shows only what the base class adds.
        if (player is CastPlayer) {
            return super.onCreateOptionsMenu(menu)
        }

        // Otherwise, for example before any player exists or during an ad, nothing is inflated.
        return true
    }

    override fun onDestroy() {

        super.onDestroy()

        // Releases the media session activated in initViews.
        eventHub.release(this)

        EventBus.instance.unregister(eventBusListener)
        PlayerObserverRegistry.observer.removeObserver(playerListener)
        // A closed picture-in-picture window skips onPause's teardown, so it is done here too.
        DownloadObserverHub.getInstance().removeObserver(downloadObserver)
        stopResumedWork()

        learningHelper.onDestroy()
    }

    override fun onMultiWindowModeChanged(inMultiWindow: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(inMultiWindow, newConfig)

        // The overlay and the detail toolbar follow multi-window mode, matching initViews and
        // onNewIntent.
        controllerVisibilityHelper.setHideControlsFlag(inMultiWindow)
        toolbarDetail.visibility = if (!inMultiWindow) View.VISIBLE else View.GONE

        invalidateOptionsMenu()
    }

    /**
     * Handles both the launch intent and later ones. It stops the old player, stores the new play
     * target and deep-link data, then requests playback through initPlayerListeners.
     */
    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)

        val key = EpisodePlayTarget::class.java.name

        val newTransition =
            intent?.getParcelableExtra<EpisodePlayTarget>(key)

        // a new intent for the episode that is already playing is ignored
        if (getIntent() != intent && newTransition != null && !newTransition.trialEnabled) {
            // On the first call from onCreate, getIntent() equals the argument, so this read of
            // transition never happens before it is set. Targets built by startPlayback() set
            // trialEnabled, so they always pass.
            if (transition.episode.id == newTransition.episode.id) {
                return
            }
        }

        val current = player

        // A local player stops observing the lifecycle and is paused with the INTERRUPT reason if
        // it was playing.
        if (current is KKTVExoPlayer) {

            lifecycle.removeObserver(current)

            if (player?.state == AbstractPlayer.PlayerState.PLAYING) {
                player?.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.INTERRUPT)
            }
        }

        val arguments = DateFormatter.readExtra(
            intent,
            EpisodePlayTarget::class.java
        )

        // A deep link carries no play target: an empty one stands in until the playback info arrives.
        this.transition = arguments ?: EpisodePlayTarget().setTitle(Title()).setEpisode(Episode())

        val path = intent?.data?.lastPathSegment ?: ""

        // The first dash-separated part of the last path segment is the id, so abc123-some-name
        // gives abc123. Without data, the id is empty.
        val id = path.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {

            if (it.isNotEmpty()) it[0] else ""
        }

        episodeId = id

        // A deep link only requests playback. Otherwise the episode panel is reset, the intent is
        // stored, a cast episode may replace the target's ids, and the previous player's end is
        // tracked first.
        if (episodeId.isNotEmpty()) {

            initPlayerListeners()
        } else {

            controllerVisibilityHelper.setPinned(false)
            playerEpisodeUIHelper.hidePanel()
            playerEpisodeUIHelper.release()

            invalidateOptionsMenu()

            setIntent(intent)
            restoreCastEpisode()

            player?.let {
                playbackTracker?.trackPlayerEnded(it)
            }

            initPlayerListeners()
        }

        // The old player is released and cleared, so startPlayback(info) builds a new one.
        player?.release()
        player = null

        // Ad cue ticks from the previous episode are removed.
        seekBar.clearTicks()

        // The offset is in seconds and stored in milliseconds, e.g. offset=90 gives 90000; without
        // the parameter, or with a non-numeric one, the pair is ("", 0).
        val offset = intent?.data?.getQueryParameter("offset")?.toIntOrNull()

        lastPosition = offset?.let {
            Pair(episodeId, it * 1000)
        } ?: Pair("", 0)

        // Playback tracking is turned off while casting.
        playbackTracker?.setTrackingEnabled(!isCastConnected)

        controllerVisibilityHelper.setCasting(isCastConnected)
        controllerVisibilityHelper.setAtvCast(isCastAtvSession)
        // Input is locked for live titles.
        controllerVisibilityHelper.setInputLocked(transition.title.isLiveContent)

        controllerVisibilityHelper.setHideControlsFlag(isMultiWindow())
        controllerVisibilityHelper.setAutoHide(false)

        // A fresh in-stream ad is chosen for every intent, using the live flag of the new target.
        inStreamAd = RemoteConfig.getInstance().getRandomInStreamAd(transition.title.isLiveContent)

        // The subtitle background follows the subtitle-enabled state of the track chooser.
        setSubtitleBackground(mediaTrackChooseHelper.isSubtitleEnabled())
    }


  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // The toolbar's back icon goes through the same chain as the back key.
      android.R.id.home -> onBackPressed()
      R.id.profile -> profileDebugHelper!!.toggle(this)
      R.id.report -> openFeedbackForm()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    // Nothing is torn down in PiP, or while a deep link is still waiting for playback info.
    // onDestroy covers the PiP case.
    if (pipHelper.isInPip() || episodeId.isNotEmpty()) {
      return
    }

    DownloadObserverHub.getInstance().removeObserver(downloadObserver)
    if (player != null && player !is CastPlayer && currentState != null) {
      val position = player!!.position.toLong()
      // Local playback leaves a notification for the current episode at the player's position,
      // tied to the media session and the play target.
      playbackNotification.showPlayback(currentState!!.title, currentState!!.episode, position, eventHub.getSession()!!, transition)
    }

    audioFocusHelper.abandonFocus()
    eventHub.deactivateBelowN()

    if (player != null) {
      // Progress is saved to history, and lastPosition keeps the millisecond position so
      // startPlayback(info) can resume the same episode.
      WatchHistoryManager.getInstance().recordProgress(currentState!!.title, currentState!!.episode, player)
      lastPosition = Pair(currentState!!.episode.id, player!!.position)
    }

    controllerVisibilityHelper.stopAutoHide()
    playPauseController.onPause()
    mpdSourceTipHelper!!.cancelToast()
    qualityChangeTipHelper.cancelToast()
    stopResumedWork()
  }

  /** Undoes what onResume started: the Cast session listener, the custom tabs, the heartbeat and the button tracker. */
  private fun stopResumedWork() {
    // The Cast framework needs Google Play services. Any exception from it is dropped so the rest
    // of the teardown still runs.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
      // Failures from the Cast framework are ignored, so the remaining teardown always runs.
      try {
        CastContext.getSharedInstance(this)
          .getSessionManager()
          .removeSessionManagerListener(castSessionListener, CastSession::class.java)
      } catch (e: Exception) { }
    }

    customTabsLauncher.unregister()
    heartbeatHelper.stop()
    buttonClickTracker.unregister()
  }

  override fun onPictureInPictureModeChanged(
    inPip: Boolean,
    newConfig: Configuration
  ) {
    super.onPictureInPictureModeChanged(inPip, newConfig)
    // PiP uses its own subtitle size resource. Full screen uses text_size_32_24.
    val sizeRes = if (inPip) R.dimen.text_size_pip_subtitle else R.dimen.text_size_32_24
    val dimensionPixelSize = this.resources.getDimensionPixelSize(sizeRes)
    // Autosize range is one pixel wide. For a 48px dimension the subtitle sizes between 47px and
    // 48px in 1px steps.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textSubtitle, dimensionPixelSize - 1, dimensionPixelSize, 1, TypedValue.COMPLEX_UNIT_PX)

    if (player != null) {
      // The watermark is rebound with the PiP flag whenever a player exists.
      watermarkUIHelper.bindState(player!!.state, inPip)
    }

    if (!inPip && stopped) {
      finish()
    }
  }


  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    profileDebugHelper?.updateMenuItem(menu)
    return super.onPrepareOptionsMenu(menu)
  }

  override fun onResume() {
    // The playback notification from onPause is removed before anything else runs.
    playbackNotification.cancel()
    super.onResume()
    stopped = false
    // While a deep link is still waiting for playback info, none of the per-visit work is started.
    if (episodeId.isNotEmpty()) {
      return
    }
    if (!isCastConnected) {
      // Audio focus is requested only for local playback.
      audioFocusHelper.requestFocus()
    }

    // Premium users and non-AVOD episodes keep the normal controller and re-report playback if it
    // is running. Non-premium AVOD episodes get an auto-hiding, hidden controller, as in
    // startPlayback(info).
    if (AccountSession.sharedInstance.isPremiumOrTrial() || currentState?.episode?.isAvod != true) {
      if (player != null && playbackTracker != null) {
        playbackTracker!!.trackPlayingStartedIfPlaying(seekBar.progress, player)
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
    playPauseController.refresh(player)
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
      // Registered here and removed in stopResumedWork. Cast framework exceptions are ignored.
      try {
        CastContext.getSharedInstance(this)
          .getSessionManager()
          .addSessionManagerListener(castSessionListener, CastSession::class.java)
      } catch (e: Exception) { }
    }

    if (currentState != null) {
      // The heartbeat is restarted only if refreshEpisodeInfo has cleared heartbeatStarted, and
      // only for local playback of a streamed episode.
      if (!heartbeatStarted && !isCastConnected && !App.offline.isDownloaded(currentState!!.episode.id)) {
        heartbeatHelper.start(currentState!!.playbackToken, currentState!!.deviceId, currentState!!.title.id, currentState!!.episode.id)
      }

    }
    // These registrations mirror stopResumedWork and onPause.
    customTabsLauncher.register()
    DownloadObserverHub.getInstance().addObserver(downloadObserver)
    buttonClickTracker.register()
  }

  override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    super.onSaveInstanceState(outState, outPersistentState)
    // A saved state means the activity is being recreated or backgrounded, so the playback
    // notification is removed.
    playbackNotification.cancel()
  }

  override fun onStop() {
    if (currentState != null) {
      // Ends the watch action started in onPlaybackStarted for the same title and episode.
      val action = AppIndexer.buildWatchAction(currentState!!.title, currentState!!.episode)
      if (action != null) {
        FirebaseUserActions.getInstance(this).end(action)
      }
    }
    super.onStop()
    // Marked before onPictureInPictureModeChanged can run, so closing the PiP window finishes the
    // activity.
    stopped = true
    eventHub.shutdown()
  }

  override fun onUserLeaveHint() {
    // PiP is offered only on supported devices, for a KKTVExoPlayer that is PLAYING and not
    // already in PiP.
    if (pipHelper.isPipSupported() && player is KKTVExoPlayer && player!!.state == AbstractPlayer.PlayerState.PLAYING) {
      if (!pipHelper.isInPip()) {
        // The controls are hidden and learning is closed even when an ad is playing. PiP itself is
        // entered only when no ad is playing.
        systemUIHelper.release()
        controllerVisibilityHelper.setAutoHide(true)
        controllerVisibilityHelper.hideControls()
        learningHelper.closeLearning()
        val exoPlayer: KKTVExoPlayer? = player as? KKTVExoPlayer
        if (exoPlayer != null && !exoPlayer.adPlaying) {
          pipHelper.enterPipFromView(playerView)
        }
      }
    }
  }

  internal fun onPlaybackStarted(sizeChanged: Boolean) {
    // Runs only after startPlayback(info) has cleared the deep-link id and set the playback info.
    if (episodeId.isEmpty() && currentState != null) {
      // Starts watching for external output, which onCastOutputDetected handles.
      outputDetector.detect()
      AppIndexer.updateEpisodeIndex(currentState!!.title, currentState!!.episode)
      var action = AppIndexer.buildWatchAction(currentState!!.title, currentState!!.episode)
      if (action != null) {
        FirebaseUserActions.getInstance(this).start(action)
      }

      // Binds the overlay to the title with the SVOD tip, remove-ads and close handlers from the
      // companion object.
      controllerVisibilityHelper.bindTitle(currentState!!.title, currentState!!.episode, { onSvodTipClick(this, it) }, { onRemoveAdClick(this, it) }, { onCloseClick(this, it) })
      buttonClickTracker.setTitleAndEpisode(currentState!!.title, currentState!!.episode)
      updateDownloadedIcon()
    }
  }

  private fun lockLandscape() {
    // Only the two landscape orientations are allowed, chosen by the sensor.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
  }

  override fun shouldObserveErrors(): Boolean {
    return false
  }

}
