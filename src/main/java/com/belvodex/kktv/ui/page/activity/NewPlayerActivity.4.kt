package com.belvodex.kktv.ui.page.activity

import android.os.Build
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.action.EpisodePlayTarget
import app.api.ApiRequest
import app.childlock.ChildLockController
import app.extensions.getMaxVolume
import app.extensions.getVolume
import app.history.QualityPreference
import app.history.RequestController
import app.learning.BrightnessIndicator
import app.learning.DebugInfoOverlay
import app.learning.EpisodeListPanel
import app.learning.FullscreenController
import app.learning.LearningPanel
import app.learning.NextEpisodeController
import app.learning.PlaybackSpeedPopup
import app.learning.PlayButtonBinder
import app.learning.PlayerGestureListener
import app.learning.PlayerOverlay
import app.learning.PlayerViewHolder
import app.learning.QualityChooser
import app.learning.QualityToaster
import app.learning.RelatedTitlesPanel
import app.learning.ScaledValue
import app.learning.ScreenBrightnessController
import app.learning.SeekController
import app.learning.SeekControls
import app.learning.SeekControls2
import app.learning.SidePanel
import app.learning.DownloadingToast
import app.learning.GestureHintController
import app.learning.TrackChooser
import app.learning.VolumeIndicator
import app.learning.CastDisplayController
import app.media.ThumbnailPreview
import playback2.PlaybackNotification
import app.pip.PipController
import app.playback.AudioFocusManager
import app.playback2.MediaSessionManager
import app.playback2.PlayPauseController
import app.playback2.PlaybackController
import app.playback3.EpisodeCompletionTracker
import prompt.GuestPromptController
import resource.StringProvider as ResourceProvider
import analytics.AdVideoTracker
import analytics.ContextTracker
import account.AccountSession
import com.google.android.exoplayer2.ui.PlayerView
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import com.belvodex.kktv.ui.custom.PercentageColorView
import ui.components.CustomTabsLauncher

class NewPlayerActivity : CastActivity() {

    /**
     * Actions that isActionEnabled can allow or block. Media-session commands check these before
     * they run.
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

    private lateinit var playerEpisodeUIHelper: EpisodeListPanel

    private lateinit var playerView: PlayerView

    private lateinit var progressBar: ProgressBar

    private lateinit var textVolume: TextView

    private lateinit var textBrightness: TextView

    private lateinit var imageDownloaded: ImageView

    private lateinit var textEpisodeName: TextView

    private lateinit var seekBar: CustomTickSeekBar
    /**
     * Null until a player is attached. Callers use safe calls, so commands before that do nothing.
     */
    private var mediaPlayer: AbstractPlayer? = null

    private lateinit var waterMarkController: View

    private lateinit var layoutLiveTag: View

    private lateinit var layoutPlayer: View

    private var textAdsCountdown: TextView? = null

    private lateinit var textSubtitle: TextView
    private lateinit var textSecondSubtitle: TextView

    private lateinit var toolbarDetail: View

    private var adHelper: ThumbnailPreview? = null

    private lateinit var controllerVisibilityHelper: PlayerOverlay
    private var scaledValue: ScaledValue? = null

    private lateinit var animationHelper: ScreenBrightnessController
    private lateinit var seekUIHelper: SeekController
    private lateinit var systemUIHelper: FullscreenController
    private lateinit var playbackSpeedChooseHelper: PlaybackSpeedPopup

    private var mediaHelper: ContextTracker? = null
    private lateinit var bottomBarHelper: QualityChooser
    private lateinit var qualityChangeTipHelper: QualityToaster
    private lateinit var mediaTrackChooseHelper: TrackChooser
    private lateinit var episodeLayoutHelper: PlayButtonBinder
    private lateinit var nextButtonController: NextEpisodeController
    private lateinit var playerAdapter: EpisodeCompletionTracker
    private var gestureControlListener: PlayerGestureListener? = null
    private var gestureDetector: GestureDetector? = null
    private lateinit var castController: QualityPreference
    private var seekControls = SeekControls()

    private lateinit var learningHelper: LearningPanel
    private lateinit var recommendHelper: SidePanel

    private lateinit var dataHelper: PlaybackNotification
    private lateinit var mpdSourceTipHelper: DownloadingToast

    private lateinit var heartbeatHelper: PlaybackController
    private lateinit var gestureTutorialHelper: GestureHintController
    private lateinit var pipHelper: PipController

    /**
     * These listeners are created with the activity, so they are ready before initViews wires
     * them.
     */
    private val playerEventListener = PlaybackCallback()
    private val pipListener = PipCallback()
    private val eventHub = MediaSessionManager()


    private var analytics3 = PlayPauseController()
    private lateinit var episodeHelper: PlayerViewHolder
    private lateinit var profileDebugHelper: DebugInfoOverlay
    private var seekControls2 = SeekControls2()

    private lateinit var analytics: AdVideoTracker
    private lateinit var audioFocusHelper: AudioFocusManager
    private lateinit var adTracker: GuestPromptController
    private lateinit var outputDetector: CastDisplayController
    private lateinit var childLockController: ChildLockController
    private val controlListener = ControlCallback()

    private var episodeId = ""
    private var currentState: PlayerViewModel.PlaybackInfo? = null
    private var transition: EpisodePlayTarget? = null
    private var customTabsLauncher = CustomTabsLauncher()


    private var mVolumeController: VolumeIndicator? = null
    private var mBrightnessController: BrightnessIndicator? = null

    /**
     * Builds every view helper and must run after the content view is set, because the lookups
     * fill non-null fields. Helpers are created in dependency order, so keep later constructors
     * after the objects they take.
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
            ResourceProvider.getInstance().getDrawable(R.drawable.ico_back)
        )
        // An empty title keeps the action bar from showing a default label once the toolbar is
        // installed.
        toolbar.title = ""

        // The detail toolbar is hidden in multi-window mode and decided once here, not on later
        // mode changes.
        toolbarDetail.visibility = if (isMultiWindow()) View.GONE else View.VISIBLE

        setSupportActionBar(toolbar)

        // The downloaded badge starts hidden whatever the layout declares.
        imageDownloaded.visibility = View.GONE

        playerAdapter = EpisodeCompletionTracker(this)
        mediaHelper = ContextTracker(this)
        // The request type is fixed when the views are built: SVOD for premium or trial accounts,
        // AVOD otherwise.
        val requestController = RequestController(applicationContext).setRequestType(
            if (AccountSession.getInstance().isPremiumOrTrial()) ApiRequest.MediumType.SVOD else ApiRequest.MediumType.AVOD
        )
        heartbeatHelper = PlaybackController(requestController)
        // Playback callbacks from the controller go to playerEventListener, which exists from
        // construction onward.
        heartbeatHelper.setListener(playerEventListener)

        val gestureTutorialDoubleTap =
            findViewById<View>(R.id.layout_gesture_tutorial_double_tap)
        val gestureTutorialVerticalSlide =
            findViewById<View>(R.id.layout_gesture_tutorial_vertical_slide)

        gestureTutorialHelper = GestureHintController(
            gestureTutorialDoubleTap, gestureTutorialVerticalSlide
        )
        episodeHelper = PlayerViewHolder(waterMarkController)
        childLockController = ChildLockController(
            findViewById(R.id.view_child_lock),
            progressBar
        )
        profileDebugHelper = DebugInfoOverlay(findViewById<View>(R.id.text_profile) as TextView)

        // This local is reused for the playback-speed label below.
        var textView = findViewById<TextView>(R.id.text_quality)

        bottomBarHelper = QualityChooser(textView)

        textView = findViewById<TextView>(R.id.text_playback_speed)
        playbackSpeedChooseHelper = PlaybackSpeedPopup(textView)

        qualityChangeTipHelper = QualityToaster()
        mpdSourceTipHelper = DownloadingToast()
        scaledValue = ScaledValue()
        animationHelper = ScreenBrightnessController()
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
                    mediaPlayer?.pause()
                }

                override fun onFocusGained() {
                    if (pausedByFocusLoss) {
                        mediaPlayer?.resume()
                    }
                    // The flag is cleared on every gain, so a later gain with no loss before it
                    // never resumes playback.
                    pausedByFocusLoss = false
                }
            })
        outputDetector = CastDisplayController(
            this
        )
        castController = QualityPreference(
            this
        )

        // The HUD play and pause images are bound before analytics3 is handed to seekControls2 and
        // the overlay.
        analytics3.bind(
            findViewById(R.id.image_hud_pause),
            findViewById(R.id.image_hud_play)
        )
        analytics3.setAnimateEnabled(false)

        seekControls2.bindSeekViews(
            findViewById(R.id.image_play_control_rewind),
            findViewById(R.id.text_play_control_rewind),
            findViewById(R.id.image_play_control_fast_forward),
            findViewById(R.id.text_play_control_fast_forward),
            analytics3
        )

        // mediaHelper was assigned above, so the assertion cannot fail here.
        learningHelper = LearningPanel(
            findViewById(R.id.btn_learning),
            findViewById(R.id.layout_learning),
            findViewById<ViewGroup>(R.id.player_layout),
            findViewById(R.id.layout_subtitle),
            findViewById(R.id.layout_episode),
            mediaHelper!!
        )

        // systemUIHelper, analytics3, seekControls2 and learningHelper must already exist, since
        // the overlay takes them at construction.
        controllerVisibilityHelper = PlayerOverlay(
            systemUIHelper,
            findViewById(R.id.layout_controller),
            analytics3,
            seekControls2,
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
        // Needs controllerVisibilityHelper, so it must stay after the overlay is built. Child
        // views are looked up inside the panel rather than the whole activity.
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


        gestureControlListener = PlayerGestureListener()
        // The non-null assertion holds because the listener was assigned on the previous line.
        gestureDetector = GestureDetector(this, gestureControlListener!!)
        // PlayerView's own controller is kept from showing or hiding itself on playback or touch,
        // so the overlay helpers alone decide visibility.
        playerView.setControllerAutoShow(false)
        playerView.setControllerHideOnTouch(false)

        // Returning true consumes every touch on the player layout, so this listener receives the
        // whole gesture. onTouchEnd sees each event after the detector has handled it.
        layoutPlayer.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event)
            gestureControlListener?.onTouchEnd(event)
            true
        }

        pipHelper = PipController(this)


        mediaTrackChooseHelper = TrackChooser(
            findViewById(R.id.layout_subtitle)
        )

        // The thumbnail edge size is read from resources and passed to the preview once.
        val edgeSizeThumbnail =
            ResourceProvider.getInstance().getDimension(R.dimen.edge_size_thumbnail)

        adHelper = ThumbnailPreview(this, edgeSizeThumbnail).also {
            it.bindViews(
                findViewById(R.id.layout_player_thumbnail),
                findViewById(R.id.image_thumbnail),
                findViewById(R.id.text_seek_current_time)
            )
        }

        mVolumeController = VolumeIndicator(
            textVolume, volumeChangedView
        )
        mBrightnessController = BrightnessIndicator(
            textBrightness, brightnessChangedView
        )
        // Each media-session command is dropped when isActionEnabled rejects its action. All of
        // them do nothing while mediaPlayer is null.
        eventHub.activate(this, object : MediaSessionManager.ControlListener {

            override fun play() {
                if (!isActionEnabled(PlayerAction.PLAY_PAUSE)) {
                    return
                }
                mediaPlayer?.also { mediaPlayer ->


                    mediaPlayer.startPlayback()

                    // The new state and position go back to the session right after the change, so
                    // external controls reflect it.
                    eventHub.updatePlaybackState(
                        mediaPlayer.state,
                        mediaPlayer.position
                    )
                }
            }

            override fun pause() {
                if (!isActionEnabled(PlayerAction.PLAY_PAUSE)) {
                    return
                }
                mediaPlayer?.also { mediaPlayer ->


                    mediaPlayer.togglePlayback()

                    eventHub.updatePlaybackState(
                        mediaPlayer.state,
                        mediaPlayer.position
                    )
                }
            }

            override fun fastForward() {
                if (isActionEnabled(PlayerAction.FAST_FORWARD)) {
                    onFastForward()
                }
            }

            override fun rewind() {
                if (isActionEnabled(PlayerAction.REWIND)) {
                    onRewind()
                }
            }

            // Clicking the next-episode view sends the command through the same path as an
            // on-screen tap. A missing view makes this a no-op.
            override fun skipToNext() {
                if (isActionEnabled(PlayerAction.NEXT_EPISODE)) {
                    val next = findViewById<View>(R.id.image_next_episode)
                    next?.performClick()
                }
            }

            // Shows the current volume while the indicator is hidden
            override fun skipToPrevious() {
                // This is the only session command not checked with isActionEnabled.
                val volumeIndicator = mVolumeController
                if (volumeIndicator != null && !volumeIndicator.isShown()) {
                    val vol = getVolume()
                    val maxVol = getMaxVolume()
                    // Arguments are passed as maximum first, then current level.
                    volumeIndicator.showVolume(maxVol, vol)
                    volumeIndicator.clearShown()

                    // scaledValue is seeded with the volume that was just shown.
                    scaledValue?.setValue(vol)
                }
            }
        })

        adTracker = GuestPromptController(this)
    }

    private fun isMultiWindow(): Boolean {
        // isInMultiWindowMode exists only from API 24, so older devices always count as
        // full-window.
        return if (Build.VERSION.SDK_INT >= 24) isInMultiWindowMode else false
    }
}
