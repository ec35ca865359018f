package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import app.action.EpisodePlayTarget
import app.action.LoginAction
import analytics.ButtonClickTracker
import analytics.VideoPlaybackTracker
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Pair
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import app.cast.CastPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.InStreamAd
import com.belvodex.kktv.sharelibrary.library.model.RemoteConfig
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerObserverRegistry
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import util.DateFormatter
import resource.StringProvider
import dialog.AlertDialogFactory
import dialog.DialogButton
import download.DownloadRequest
import eventbus.EventBus
import app.learning.CastDisplayController
import app.learning.EpisodeListPanel
import app.learning.FullscreenController
import app.learning.LearningPanel
import app.learning.PlaybackSpeedPopup
import app.learning.PlayerGestureListener
import app.learning.PlayerOverlay
import app.learning.PlayerViewHolder
import app.learning.QualityChooser
import app.learning.SeekController
import app.learning.SeekControls
import app.learning.SeekControls2
import app.learning.TrackChooser
import app.media.ThumbnailPreview
import offline.ui.DownloadObserverHub
import app.pip.PipController
import app.playback2.MediaSessionManager
import app.playback2.PlayPauseController
import prompt.GuestPromptController
import app.util.DeviceIdProvider

class NewPlayerActivity : CastActivity() {

    private lateinit var viewModel: PlayerViewModel

    private lateinit var transition: EpisodePlayTarget

    private var currentState: PlayerViewModel.PlaybackInfo? = null

    private lateinit var playerEpisodeUIHelper: EpisodeListPanel

    private lateinit var playerView: PlayerView

    private lateinit var progressBar: ProgressBar

    private lateinit var textEpisodeName: TextView

    private lateinit var seekBar: CustomTickSeekBar

    private var heartbeatStarted = false

    private var mediaHelper: VideoPlaybackTracker? = null

    private lateinit var layoutLiveTag: View

    private lateinit var toolbarDetail: View

    private var controllerShown: Boolean = false

    private var player: AbstractPlayer? = null

    private var inStreamAd: InStreamAd? = null

    private lateinit var outputDetector: CastDisplayController

    private var gestureControlListener: PlayerGestureListener? = null

    private lateinit var pipHelper: PipController

    private lateinit var adTracker: GuestPromptController

    private lateinit var episodeHelper: PlayerViewHolder

    private var seekUIHelper: SeekController? = null

    private var adHelper: ThumbnailPreview? = null

    private lateinit var controllerVisibilityHelper: PlayerOverlay

    private lateinit var systemUIHelper: FullscreenController

    private lateinit var playbackSpeedChooseHelper: PlaybackSpeedPopup

    private lateinit var qualityChooseHelper: QualityChooser

    private lateinit var mediaTrackChooseHelper: TrackChooser

    private lateinit var learningHelper: LearningPanel

    private val eventHub = MediaSessionManager()

    private var analytics3 = PlayPauseController()

    private var playControlHelper = SeekControls2()

    private var episodeListenerHost = SeekControls()

    /**
     * This holds the episode id and the start position in milliseconds.
     */
    private var lastPosition = Pair("", 0)

    private val playerListener = object : PlayerObserverRegistry.PlayerObserver {

        override fun onPlayerChanged() {
            // When the registry reports a player change, this activity's player is released.
            player?.release()
        }

        override fun onPlayerReady() {}
    }

    private var episodeId = ""

    private lateinit var outputDetectorListener: CastDisplayController.DisplayListener

    private lateinit var viewModelListener: PlayPauseController.PlayPauseListener

    private lateinit var controlsListener: EpisodePanelListener

    private lateinit var controlListener: TrackChooserListener

    private lateinit var gestureListener2: GestureControlListener

    private lateinit var castListener: PlaybackSpeedListener

    private lateinit var qualityListener: QualityListener

    private lateinit var errorListener: SeekListener

    private lateinit var pipListener: SystemUiListener

    private lateinit var castListener2: PlayerCastListener

    private lateinit var learningListener: LearningPanelListener

    private lateinit var episodeListener: EpisodeListener

    override fun initPlayerListeners() {

        progressBar.visibility = View.VISIBLE

        // Both helpers must be non-null here; the !! throws otherwise.
        addListener(gestureControlListener!!.listener, gestureListener2)
        addListener(seekUIHelper!!.listener, errorListener)
        addListener(systemUIHelper, pipListener)
        addListener(qualityChooseHelper, qualityListener)
        addListener(mediaTrackChooseHelper, controlListener)
        addListener(playbackSpeedChooseHelper, castListener)
        addListener(analytics3, viewModelListener)
        addListener(playerEpisodeUIHelper, controlsListener)
        addListener(outputDetector, outputDetectorListener)
        addListener(playControlHelper, castListener2)

        addListener(episodeListenerHost, episodeListener)
        addListener(learningHelper, learningListener)

        systemUIHelper.exitFullscreen()

        textEpisodeName.text = buildFullTitleName(transition.title, transition.episode)
        layoutLiveTag.visibility =
            if (transition.title.isLiveContent) View.VISIBLE else View.GONE

        val offlineObserver = App.offline
        val isOffline = offlineObserver.isDownloaded(episodeId)

        // An empty episodeId falls back to the transition's episode, a downloaded one is read from
        // offline storage, and otherwise a bare Episode carrying only the id is requested.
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
                    // For example "01000123tr01" gives "01000123extra"; an id shorter than 8
                    // characters gives "". This code is used only when the episode is not
                    // downloaded.
                    episodeId.substring(0, 8) + if (episodeId.contains("tr")) "extra" else ""
                } else ""

                if (isOffline) {
                    offlineObserver.getTitle(episode.id)
                } else Title().apply { id = code }
            }

        heartbeatStarted = true

        adHelper?.reset()

        val preprocessor = VttSubtitleFilter

        // The offline flag is checked against episode.id, which equals the transition's episode id
        // when episodeId is empty.
        viewModel.requestPlayback(
            title = offlineTitle,
            episode = episode,
            deviceId = DeviceIdProvider.getInstance()!!,
            isSubscribed = true,
            offline = offlineObserver.isDownloaded(episode.id),
            request = DownloadRequest(this, episode.dashUrl, episode.id),
            subtitleProcessor = preprocessor
        )
    }

    override fun finish() {
        super.finish()

        // Playback end is tracked only when a player exists.
        player?.let {
            mediaHelper?.trackPlayerEnded(it)
        }

        val session = AccountSession.sharedInstance

        // Guests get a delayed leave event 300 ms after the player finishes.
        if (session.isGuest()) {
            EventBus.instance.postDelayed(ButtonClickTracker.ButtonAction.leave_player_to_sign_up, 300L)
        }
    }

    override fun refreshEpisodeInfo() {
        heartbeatStarted = false

        // currentState must be set before this is called; a null state throws.
        currentState.also { state ->
            textEpisodeName.text = buildFullTitleName(
                state!!.title,
                state.episode
            )

            invalidateOptionsMenu()

            playerEpisodeUIHelper.initEpisodes(this, state.title, state.episode, player)
            layoutLiveTag.visibility =
                if (currentState?.title?.isLiveContent == true) View.VISIBLE else View.GONE
        }
    }

    fun showPlaybackError(error: DownloadObserverHub.DownloadError) {
        val message: String
        val activity = this@NewPlayerActivity

        // The when must cover every error value for message to be assigned; a blank string
        // resource shows no dialog.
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
            val okButton = DialogButton(
                activity.getString(R.string.label_i_know),
                { di, okWhich ->
                    this@NewPlayerActivity.finishOnDialogButton(
                        activity,
                        di,
                        okWhich
                    )
                })

            // The alert has no title and a single button that finishes the activity, and it cannot
            // be cancelled.
            AlertDialogFactory.showAlert(
                activity, "", message,
                okButton, null, null, null, false
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled result finishes the player for every request code except the play request,
        // which only starts playback when not cancelled.
        if (requestCode == 2001) {

            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            }
        } else if (requestCode == LoginAction.requestCodeRelaunch) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            } else {
                // The relaunch request restarts with the current intent.
                startActivity(intent)
            }
        } else if (requestCode == LoginAction.requestCodePlay) {
            if (resultCode != Activity.RESULT_CANCELED) {
                startPlayback()
            }
        } else if (requestCode == LoginAction.requestCodeLogin) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            } else {
                val state = currentState
                val episode = state?.episode

                // This is true only when canPlayback returns false; a null state or episode
                // compares as null and falls through to the premium check.
                val b = episode?.canPlayback(
                    AccountSession
                        .sharedInstance
                        .user?.role,
                ) == false

                if (b) {
                    showUpgrade(mapUpgradeSource())
                } else {
                    if (AccountSession.sharedInstance.isPremiumOrTrial()) {
                        seekBar.clearTicks()
                    } else {
                        showUpgrade(mapUpgradeSource())
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Open panels and menus consume Back first, in this order; only when none is open is
        // playback tracked as stopped and the screen left.
        if (!playerEpisodeUIHelper.handleBack()) {
            if (!mediaTrackChooseHelper.dismissMenu()) {
                if (!learningHelper.dismissIfActive()) {

                    val stream = player

                    if (stream != null) {
                        mediaHelper?.trackPlayingStopped(
                            stream, seekBar.progress,
                            VideoPlaybackTracker.PlaybackEndReason.LEAVE, null
                        )
                    }

                    // With picture-in-picture requested, the app's launch intent is started
                    // instead of the normal back navigation; the package must have a launch intent
                    // or the !! throws.
                    if (pipHelper.isPipRequested()) {

                        val context = this@NewPlayerActivity
                        val pm = context.packageManager
                        val name = context.application.packageName

                        val intent = pm.getLaunchIntentForPackage(name)!!
                        // Clearing the package leaves the launch intent resolving as a normal
                        // launcher intent.
                        intent.setPackage(null)
                        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        intent.flags = 270532608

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

        // Widths under 340dp count as narrow, and the controller is toggled only when its state
        // disagrees with that.
        val isNarrow = resources.configuration.screenWidthDp < 340

        if (!controllerShown && isNarrow) {
            setControllerVisible(isNarrow)
        } else if (controllerShown && !isNarrow) {
            setControllerVisible(isNarrow)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_player)

        // FLAG_SECURE blocks screenshots and display on non-secure outputs.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        initViews()
        observeViewModel()
        // The launch intent goes through the same path as later intents, which is where
        // transition, episodeId and the player are set up.
        onNewIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is inflated only for the exo player while no ad plays; a cast player defers to
        // super, and any other case shows no items.
        val target = player as? KKTVExoPlayer

        if (target != null && !target.isAdPlaying()) {
            menuInflater.inflate(R.menu.menu_player, menu)

            val item = menu.findItem(R.id.report)

            item.setIcon(StringProvider.getInstance().getDrawable(R.drawable.img_report))
            // The group is hidden in multi-window mode or while the controller is shown.
            menu.setGroupVisible(
                R.id.player_menu_group,
                !(isMultiWindowActive() || controllerShown)
            )
            return super.onCreateOptionsMenu(menu)
        }

        if (player is CastPlayer) {
            return super.onCreateOptionsMenu(menu)
        }

        return true
    }

    override fun onDestroy() {

        super.onDestroy()

        eventHub.release(this)

        EventBus.instance.unregister(eventBusListener)
        PlayerObserverRegistry.instance.removeObserver(playerListener)

        learningHelper.onDestroy()
    }

    override fun onMultiWindowModeChanged(inMultiWindow: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(inMultiWindow, newConfig)

        controllerVisibilityHelper.setHideControlsFlag(inMultiWindow)
        toolbarDetail.visibility = if (!inMultiWindow) View.VISIBLE else View.GONE

        invalidateOptionsMenu()
    }

    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)

        val key = EpisodePlayTarget::class.java.name

        val newTransition =
            intent?.getParcelableExtra<EpisodePlayTarget>(key)

        // a new intent for the episode that is already playing is ignored
        if (getIntent() != intent && newTransition != null && !newTransition.trialEnabled) {
            if (transition.episode.id == newTransition.episode.id) {
                return
            }
        }

        val current = player

        // Only the exo player is detached from the lifecycle and paused as an interruption before
        // being replaced.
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

        this.transition = arguments

        val path = intent?.data?.lastPathSegment ?: ""

        // The id is the text before the first "-" of the last path segment, e.g.
        // "abc123-some-name" gives "abc123"; an empty path or one starting with "-" gives "".
        val id = path.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {

            if (it.isNotEmpty()) it[0] else ""
        }

        episodeId = id

        if (episodeId.isNotEmpty()) {

            loadEpisode()
        } else {

            controllerVisibilityHelper.setPinned(false)
            playerEpisodeUIHelper.hidePanel()
            playerEpisodeUIHelper.release()

            invalidateOptionsMenu()

            setIntent(intent)
            restoreCastEpisode()

            player?.let {
                mediaHelper?.trackPlayerEnded(it)
            }

            loadEpisode()
        }

        // The old player is released in both branches, so the next episode never reuses it.
        player?.release()
        player = null

        seekBar.clearTicks()

        // The offset is in seconds and stored in milliseconds, e.g. offset=90 gives 90000; toInt
        // throws on a non-numeric value, and without the parameter the pair is ("", 0).
        val offset = intent?.data?.getQueryParameter("offset")?.toInt()

        lastPosition = offset?.let {
            Pair(episodeId, it * 1000)
        } ?: Pair("", 0)

        // Local tracking is off while casting.
        mediaHelper?.setTrackingEnabled(!isCastConnected())

        controllerVisibilityHelper.setCasting(isCastConnected())
        controllerVisibilityHelper.setAtvCast(isCastAtvSession())
        controllerVisibilityHelper.setInputLocked(transition.title.isLiveContent)

        controllerVisibilityHelper.setHideControlsFlag(isMultiWindowActive())
        controllerVisibilityHelper.setAutoHide(false)

        inStreamAd = RemoteConfig.getInstance().getRandomInStreamAd(transition.title.isLiveContent)

        setSubtitleBackground(mediaTrackChooseHelper.isSubtitleEnabled())
    }
}
