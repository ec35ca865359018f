package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import ads.AdTagBuilder
import analytics.AdVideoTracker
import analytics.ContextTracker
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MainThread
import audio.AudioUtils
import app.cast.CastPlayer
import com.google.android.exoplayer2.text.webvtt.WebvttCue
import com.google.android.exoplayer2.ui.PlayerView
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Failure
import com.belvodex.kktv.sharelibrary.library.model.InStreamAd
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.model.cast.CastData
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import app.playback3.EpisodeCompletionTracker
import ui.components.CustomTabsLauncher
import app.learning.ScaledValue
import errors.PlaybackErrorDialog.DownloadError
import app.analytics2.AccountEvents
import experiment.RewardedAdExperiment
import app.action.DisallowPlayTarget
import app.action.EpisodePlayTarget
import network.NetworkStatusHelper
import app.playback2.MediaSessionManager
import app.playback2.PlayPauseController
import app.playback2.PlaybackController
import app.learning.DownloadingToast
import app.learning.EpisodeListPanel
import app.learning.LearningPanel
import app.learning.NextEpisodeController
import app.learning.PlaybackCallback
import app.learning.PlaybackSpeedPopup
import app.learning.PlayerOverlay
import playerhelper.PlayerPanel
import app.learning.PlayerViewHolder
import app.learning.QualityChooser
import app.learning.QualityToaster
import app.learning.RecommendEndHandler
import app.learning.ScreenBrightnessController
import app.learning.SeekController
import app.learning.TrackChooser
import playerhelper.VolumeController
import app.history.QualityPreference
import app.ads.RewardedAdManager
import settings.AppSettings
import app.model2.Tags
import app.media.ThumbnailPreview

class NewPlayerActivity : CastActivity() {

    private lateinit var viewModel: PlayerViewModel
    private lateinit var transition: EpisodePlayTarget
    private var nextButtonController: NextEpisodeController? = null

    private enum class PlayerAction {
        FAST_FORWARD, REWIND, PLAY_PAUSE, SHOW_CONTROLLER, VOLUME, BRIGHTNESS, SEEK, NEXT_EPISODE,
    }

    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var textTitle: TextView
    private lateinit var textBrightness: TextView
    private lateinit var imageDownloaded: ImageView
    private lateinit var textEpisodeName: TextView
    private var seekBar: CustomTickSeekBar? = null
    private var playbackData: PlayerViewModel.PlaybackInfo? = null
    private var keepControllerVisible = false

    private var controlsHelper: ScaledValue? = null
    private var panelHelper: PlayerPanel? = null
    private var volumeHelper: VolumeController? = null
    private var animationHelper: ScreenBrightnessController? = null
    private var adHelper: ThumbnailPreview? = null
    private lateinit var controllerVisibilityHelper: PlayerOverlay
    private lateinit var playbackSpeedChooseHelper: PlaybackSpeedPopup
    private var bottomBarHelper: QualityChooser? = null
    private lateinit var qualityChangeTipHelper: QualityToaster
    private lateinit var mediaTrackChooseHelper: TrackChooser
    private lateinit var learningHelper: LearningPanel
    private lateinit var mpdSourceTipHelper: DownloadingToast
    private lateinit var heartbeatHelper: PlaybackController
    private var seekUIHelper: SeekController? = null
    private lateinit var recommendHelper: PlaybackCallback
    private var mediaHelper: ContextTracker? = null
    private var analytics: AdVideoTracker? = null

    private lateinit var playerEpisodeUIHelper: EpisodeListPanel

    private var episodeHelper: PlayerViewHolder? = null

    private lateinit var toolbarDetail: View

    private lateinit var qualityRecord: QualityPreference

    private var playerAdapter: EpisodeCompletionTracker? = null
    private var controllerShown = false
    private var player: AbstractPlayer? = null
    private var episodeId: String = ""
    private var lastPosition: Pair<String, Int> = Pair("", 0)
    private var inStreamAd: InStreamAd? = null

    private val eventHub = MediaSessionManager()
    private var analytics3 = PlayPauseController()
    private var tracker = RecommendEndHandler()
    private var seekProgressHelper = CustomTabsLauncher()

    @MainThread
    private fun startPlayback(e: PlayerViewModel.PlaybackInfo) {
        playbackData = e
        episodeId = ""
        // Downloaded episodes skip the thumbnail fetch, the speed check and the heartbeat, and the
        // player is given the offline episode.
        val isDownloaded = App.offline.isDownloaded(e.episode.id)
        // A title id containing "extra" marks extra content, which is excluded from ads.
        val isExtra = playbackData!!.title.id.contains("extra")
        if (!isDownloaded) {
            viewModel.fetchThumbnail(e.episode, true)
        }
        // Ad playback is prepared only when online, for non-premium accounts, on AVOD episodes
        // that are not extras. The controls are hidden and auto-hide so they do not cover the ad.
        if (
            NetworkStatusHelper.getInstance().isOnline &&
                !AccountSession.getSharedInstance().isPremiumOrTrial() &&
                playbackData!!.episode.isAvod &&
                !isExtra
        ) {
            controllerVisibilityHelper.setAutoHide(true)
            controllerVisibilityHelper.hideControls()
            analytics = AdVideoTracker().also { it.setTitleAndEpisode(e.title, e.episode) }
        }

        // Resume from the remembered position only when it belongs to this same episode. A start
        // position from the transition, applied next, takes precedence.
        if (lastPosition.first == e.episode.id) {
            e.episode.offset = lastPosition.second!!.toInt()
        }

        // the transition's start position is given in seconds
        when (transition.episodeIndex != -1) {
            // An episodeIndex of -1 means no start position. Any other value overrides the resume
            // offset set above, e.g. 90 becomes 90000.
            true -> e.episode.offset = transition.episodeIndex * 1000L
            else -> {}
        }

        mediaHelper?.let { it.setTitleAndEpisode(e.title, e.episode) }

        val subtitles: ArrayList<Tags> = arrayListOf()
        // Each subtitle entry is built with an empty first field, taking its key and value from
        // the subtitleUrls map.
        playbackData!!.episode.subtitleUrls.forEach { subtitles.add(Tags("", it.key, it.value)) }
        mediaTrackChooseHelper.show(
            this,
            playbackData!!.episode,
            subtitles,
            playbackData!!.episode.audioList,
            findViewById<View>(R.id.player_view),
            window,
            isCastConnected(),
            isCastAtvSession()
        )
        nextButtonController?.setEpisode(playbackData!!.title, playbackData!!.episode)
        episodeHelper?.let {
            it.bindPlayButton(
                findViewById<View>(R.id.layout_episode),
                player,
                playbackData!!.title,
                playbackData!!.episode,
                playerEpisodeUIHelper
            )
        }

        learningHelper.enterLearningMode()
        // These parameters read subtitle, secondary subtitle and audio from
        // mediaTrackChooseHelper, so show() must run before this block.
        val params =
            KKTVExoPlayer.PlayerParameters().apply {
                playerView = this@NewPlayerActivity.playerView
                context = this@NewPlayerActivity
                playbackInfo = playbackData!!
                analytics = mediaHelper
                selectedHeight = getResolutionHeight(qualityRecord.quality)
                subtitleUrl = mediaTrackChooseHelper.subtitle
                secondarySubtitle = mediaTrackChooseHelper.secondarySubtitle
                audioLanguage = mediaTrackChooseHelper.audio
                playbackSpeed = playbackSpeedChooseHelper.currentSpeed
                // The player never starts by itself. Playback begins through preparePlayback(),
                // either directly or after the rewarded-ad attempt below.
                autoPlay = false
                volumeEnabled =
                    AppSettings.getInstance()?.getPlaybackConfig()?.isVolumeEnabled() ?: (false)
                episode = if (isDownloaded) App.offline.getDownloadedEpisode(e.episode.id) else null
                if (!AccountSession.getSharedInstance().isPremiumOrTrial()) {
                    // Accounts that are neither premium nor trial are capped at 480 lines of
                    // height, whatever quality was recorded.
                    maxHeight = 480
                }
                adsListener = this@NewPlayerActivity.adsListener
            }

        when {
            isCastConnected() -> {
                // A CastPlayer is created once and reused on later calls. The params built above
                // are not applied to it.
                if (player == null)
                    player =
                        CastPlayer(
                            this,
                            findViewById<View>(R.id.image_cast_still) as ImageView,
                            CastData(
                                mediaTrackChooseHelper.subtitle,
                                mediaTrackChooseHelper.secondarySubtitle,
                                mediaTrackChooseHelper.isSubtitleEnabled,
                            )
                        )
                analytics3.refresh(player)
                player?.setPlaybackListener(playbackListener)
            }
            // An existing local player is reused and receives the new parameters instead of being
            // rebuilt.
            player is KKTVExoPlayer -> {
                (player as KKTVExoPlayer).updateParameters(params)

                lifecycle.addObserver(player!! as KKTVExoPlayer)
            }
            else -> {
                player =
                    KKTVExoPlayer(params).apply {
                        setPipCheck { !pipHelper.isInPipMode() }
                        setPlaybackCallback(playbackListener)
                        setSubtitleListener(subtitleListener)
                        setReadyCallback(readyListener)
                    }

                lifecycle.addObserver(player!! as KKTVExoPlayer)
            }
        }

        eventHub.updateMetadata(this, e.title, e.episode)

        mpdSourceTipHelper.showDownloadingWarning(this, e.episode)
        volumeHelper?.apply { setRange(AudioUtils.getVolume(this@NewPlayerActivity), AudioUtils.getMaxVolume(this@NewPlayerActivity)) }
        animationHelper?.applyBrightness(window)
        if (!isDownloaded) qualityChangeTipHelper.runSpeedCheck(this)
        heartbeatHelper.setContent(e.title.id, e.episode.id)
        playbackStateListener.updatePlaybackState(this, player, e.episode)

        when {
            // Heartbeats run only for online local playback. They never run for downloaded
            // episodes or while casting.
            !isCastConnected() && !isDownloaded ->
                heartbeatHelper.start(
                    e.playbackToken,
                    e.playbackSession,
                    e.title.id,
                    e.episode.id
                )
        }

        playbackListener.bind(this, player, analytics3, tracker, e.title, e.episode, true, isDownloaded)

        when {
            // The ad flow runs only on the local player and only for titles without a parent
            // title. Otherwise the source is set directly.
            !isCastConnected() &&
                e.title.parentTitleId.isNullOrEmpty() -> {
                if (RewardedAdExperiment.isEnabled()) {
                    RewardedAdManager.getInstance().trackEpisode(e.title, e.episode)
                    // If the rewarded ad fails to load, playback is prepared without it. On
                    // success the callback gets params and the playback info to continue from
                    // there.
                    RewardedAdManager.getInstance().loadRewardedAd(this) { success ->
                        if (success) {
                            RewardedAdManager.getInstance().showRewardedAd(this, AdRequestCallback(this, isExtra, params, e))
                        } else {
                            (player as KKTVExoPlayer).preparePlayback()
                        }
                    }
                } else {
                    // adTagUrl must be set before preparePlayback() so the player sees it. A
                    // non-empty url implies inStreamAd is non-null, which is what the !! relies
                    // on.
                    if (!AccountSession.getSharedInstance().isPremiumOrTrial() &&
                        !inStreamAd?.url.isNullOrEmpty()
                    ) {
                        // A missing ad source is reported as an empty string.
                        analytics?.setAdSource(inStreamAd?.source ?: "")

                        params.adTagUrl =
                            AdTagBuilder.build(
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
            else -> player?.setSource(e.title, e.episode)
        }

        // Each playback gets a fresh completion tracker.
        playerAdapter = EpisodeCompletionTracker(this)
        recommendHelper.loadRecommendations(e.title)
        seekProgressHelper.bind(this)
        // Called last, after the player, listeners and helpers are set up for this episode.
        onPlaybackPrepared()
    }

    private fun handleFailure(failure: Failure) {
        when (failure) {
            is Failure.GeoRestrictionError -> {
                showPlaybackError(DownloadError.ILLEGAL_IP)
            }
            is PlayerViewModel.EpisodeNotAllowedFailure -> {
                when {
                    // Guests get the disallow screen, expired users get the upgrade prompt, and
                    // other roles get the general error. This branch assumes playbackData is
                    // already set.
                    AccountSession.getSharedInstance().isGuest() -> {
                        DisallowPlayTarget().apply {
                            setTitle(playbackData!!.title)
                        }
                            .launch(this)
                    }
                    AccountSession.getSharedInstance().user?.role ==
                        User.Role.EXPIRED -> {
                        showUpgradeDialog(AccountEvents.PageSource.AVOD_EPISODE_END, true)
                    }
                    else -> showGeneralError()
                }
            }
            is PlayerViewModel.UpgradeRequiredFailure ->
                showUpgradeDialog(AccountEvents.PageSource.UNKNOWN)
            is PlayerViewModel.RestrictedFailure -> showRestrictedError()
            is Failure.Disconnection -> {
                when {
                    // When offline, a downloaded episode still plays with empty strings for the
                    // remaining fields. Because it counts as downloaded, the heartbeat that would
                    // use them is skipped.
                    App.offline.isDownloaded(transition.episode.id) ->
                        startPlayback(
                            transition.run {
                                PlayerViewModel.PlaybackInfo(title, episode, "", "", "")
                            }
                        )
                    else -> showGeneralError()
                }
            }
            is PlayerViewModel.InvalidTitleFailure ->
                showPlaybackError(DownloadError.TITLE_INVALID)
            else -> {
                showGeneralError()
            }
        }
    }

    /*
     * The toolbar is shown only while the controller flag is off and the activity is not in multi-window mode.
     */
    private fun setControllerVisible(isVisible: Boolean) {
        controllerShown = isVisible
        // Seeking is disabled while the controller is shown and re-enabled when it hides.
        if (!isVisible) {
            controllerVisibilityHelper.setSeekDisabled(false)
        } else {
            controllerVisibilityHelper.setSeekDisabled(true)
        }

        // toggle info. hide if current is split screen mode.
        toolbarDetail.visibility =
            if (isMultiWindowActive().not() && !isVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Rebuild the options menu so it reflects the new controller state.
        invalidateOptionsMenu()
    }

    private fun setLearningSubtitles(subtitles: HashMap<String, List<WebvttCue>>) {
        learningHelper.reloadCues(subtitles)
    }

    private fun setThumbnailCues(cues: List<WebvttCue>) {
        // Cues are dropped when the episode has no thumbnail URL or adHelper is not set.
        playbackData?.episode?.thumbnailUrl?.let { adHelper?.setThumbnails(it, cues) }
    }
}
