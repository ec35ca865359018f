package com.belvodex.kktv.ui.page.activity

import android.util.Pair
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
import app.learning.SeekController
import app.learning.TrackChooser
import app.learning.VolumeIndicator
import app.media.ThumbnailPreview
import playback2.PlaybackNotification
import app.pip.PipController
import playback.BasePlayer2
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
import network.AccountEvents
import offline.ui.DownloadObserverHub
import prompt.GuestPromptController

class NewPlayerActivity : CastActivity() {

    private var viewModel: PlayerViewModel? = null
    private var transition: EpisodePlayTarget? = null
    private var nextButtonController: NextEpisodeController? = null
    private var currentState: PlayerViewModel.PlaybackInfo? = null
    /**
     * lateinit: the download callbacks and the bus listener use this directly, so it must be
     * assigned before either of them is registered.
     */
    private lateinit var playerEpisodeUIHelper: EpisodeListPanel
    private var playerView: PlayerView? = null
    private var episodeLayoutHelper: PlayButtonBinder? = null
    /**
     * lateinit: the download callbacks change its visibility directly, so it must exist before
     * downloadObserver is registered.
     */
    private lateinit var progressBar: ProgressBar
    private var textTitle: TextView? = null
    private var textBrightness: TextView? = null
    private var imageDownloaded: ImageView? = null
    private var textEpisodeName: TextView? = null
    private var stopped = false
    private var seekBar: CustomTickSeekBar? = null
    private var keepControllerVisible = false
    private var textSubtitle: TextView? = null
    private var heartbeatStarted = false
    private var textSecondSubtitle: TextView? = null
    private var mediaHelper: ContextTracker? = null
    private var watermarkLayout: View? = null
    private var analytics: AdVideoTracker? = null
    private var layoutLiveTag: View? = null
    private var episodeId: String = ""
    private var toolbarDetail: View? = null
    private var playerAdapter: EpisodeCompletionTracker? = null
    private var controlView: View? = null
    private var controllerShown = false
    private var textAdsCountdown: TextView? = null

    private var player: AbstractPlayer? = null
    private var audioFocusHelper: AudioFocusManager? = null
    private var inStreamAd: InStreamAd? = null
    private var outputDetector: CastDisplayController? = null
    private var gestureControlListener: PlayerGestureListener? = null
    private var gestureDetector: GestureDetector? = null
    private var castController: QualityPreference? = null
    private var dataHelper: PlaybackNotification? = null
    private var gestureTutorialHelper: GestureHintController? = null
    private var pipHelper: PipController? = null
    private var adTracker: GuestPromptController? = null
    private var episodeHelper: PlayerViewHolder? = null
    private var chapterHelper: ChildLockController? = null
    private var subtitleHelper: VolumeIndicator? = null
    private var controlsHelper: ScaledValue? = null
    private var animationHelper: ScreenBrightnessController? = null
    private var brightnessController: BrightnessIndicator? = null
    private var seekUIHelper: SeekController? = null
    private var adHelper: ThumbnailPreview? = null
    private var controllerVisibilityHelper: PlayerOverlay? = null
    private var systemUIHelper: FullscreenController? = null
    private var profileDebugHelper: DebugInfoOverlay? = null
    private var playbackSpeedChooseHelper: PlaybackSpeedPopup? = null
    private var bottomBarHelper: QualityChooser? = null
    private var qualityChangeTipHelper: QualityToaster? = null
    private var mediaTrackChooseHelper: TrackChooser? = null
    private var learningHelper: LearningPanel? = null
    private var mpdSourceTipHelper: DownloadingToast? = null
    private var heartbeatHelper: PlaybackController? = null
    private var recommendHelper: PlaybackCallback? = null
    var viewsById: Map<Int, View>? = null


    /**
     * The kinds of player input this activity distinguishes, from seek and volume gestures to
     * moving to the next episode.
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

    private val playerListener: PlayerObserverRegistry.PlayerObserver = object : PlayerObserverRegistry.PlayerObserver {
        override fun onPlayerReady() {}

        // When the observed player changes, the player this activity holds is released. The field
        // is not cleared here, and the null-safe call makes this a no-op when no player was ever
        // assigned.
        override fun onPlayerChanged() {
            player?.release()
        }
    }

    /**
     * Every callback first drops events for any episode other than the one now playing, and also
     * returns unless the download manager reports that episode as downloaded, so downloads of
     * other episodes never touch this screen.
     */
    private val downloadObserver: DownloadObserverHub.DownloadObserver = object : DownloadObserverHub.DownloadObserver {
        override fun onProgress(episodeID: String, progress: Int) {}
        override fun onDownloadRemoved(episodeID: String) {
            // Comparing against a null current state never matches a real episode ID, so events
            // that arrive before playback info is set are ignored.
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            progressBar.visibility = View.VISIBLE
            onDownloadStateChanged()
        }

        override fun onDownloadStarted(episodeID: String) {
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            progressBar.visibility = View.GONE
            onDownloadStateChanged()
        }

        override fun onDownloadFinished(episodeID: String) {
            if (currentState?.episode?.id != episodeID
                || !App.offline.isDownloaded(episodeID)
            ) {
                return
            }

            progressBar.visibility = View.GONE
            onDownloadStateChanged()
            // The download UI is refreshed before playback is reloaded, so the reload runs with
            // the progress bar already hidden and the download state already updated.
            reloadPlayback()
        }

        override fun onDownloadFailed(episodeID: String, error: DownloadObserverHub.DownloadError) {
            if (currentState?.episode?.id != episodeID || !App.offline.isDownloaded(
                    episodeID
                )
            ) {
                return
            }

            progressBar.visibility = View.GONE
            onDownloadStateChanged()
            // The progress bar is hidden and the download state refreshed before the error is
            // shown, so a failure never leaves a spinner running behind the error.
            showPlaybackError(error)
        }
    }

    private val eventHub = BasePlayer2()
    private var analytics3 = PlayPauseController()
    private var tracker = RecommendEndHandler()
    private var playControlHelper = SeekControls2()
    private var episodeListenerHost = SeekControls()
    private var seekProgressHelper = CustomTabsLauncher()
    /**
     * Holds an episode ID paired with a position. It starts at position 0, before any episode has
     * reported a position.
     */
    private var lastPosition: Pair<String, Int> = Pair("", 0)
    /**
     * Stays UNKNOWN until some code path sets a specific button, so events sent before then carry
     * UNKNOWN.
     */
    private var castTrigger: CallToSigningEvent.CallToSigningButton = CallToSigningEvent.CallToSigningButton.UNKNOWN
    private val analytics2 = ButtonClickTracker(ButtonClickTracker.Page.player)

    private val eventListener: EventBus.EventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            when {
                // A login can change what the account may play, so the player is refreshed as a
                // whole instead of patching the current state.
                event is AccountEvents.LoginEvent -> refreshPlayer()
                event is UpdateLastPlayed -> {
                    // Only an update for the title now on screen refreshes the episode list.
                    // Updates for other titles are dropped.
                    if (currentState != null && event.title.id == currentState!!.title.id) {
                        playerEpisodeUIHelper.onTitleChanged(currentState!!.title)
                    }
                }
                // Every playback state change on the bus is forwarded with false. Callers that
                // need the other mode must call onPlayerStateChanged themselves.
                event is PlaybackEvents.StateChanged -> onPlayerStateChanged(false)
            }
        }
    }

    /**
     * These listeners are lateinit. Reading any of them before it is assigned throws
     * UninitializedPropertyAccessException, so each must be set before it is registered or called.
     */
    private lateinit var outputDetectorListener: CastDisplayController.DisplayListener

    private lateinit var castStateListener: CastStateListener

    private lateinit var gestureListener: PlayerListener

    private lateinit var playPauseListener: PlayPauseController.PlayPauseListener

    private lateinit var controlsListener: ControlsListener

    private lateinit var seekListener: SeekListener

    private lateinit var timerListener: TimerListener

    private lateinit var controlListener: ControlListener

    private lateinit var gestureListener2: GestureListener2

    private lateinit var castListener: CastListener

    private lateinit var qualityListener: QualityListener

    private lateinit var errorListener: ErrorListener

    private lateinit var pipListener: PipListener

    private lateinit var playerEventListener: PlayerEvents

    private lateinit var castSessionListener2: CastSessionListener2

    private lateinit var castListener2: PlayerCastListener

    private lateinit var learningListener: LearningListener

    private lateinit var episodeListener: EpisodeListener

}
