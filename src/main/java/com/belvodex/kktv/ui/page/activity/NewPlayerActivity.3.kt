package com.belvodex.kktv.ui.page.activity

import android.util.Pair
import android.view.View
import analytics.ButtonClickTracker
import analytics.ContextTracker
import app.action.EpisodePlayTarget
import app.action.LoginAction
import app.action.MembershipUpgradeTarget
import app.action.SharedLink
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import app.analytics2.CustomerReportEvent
import app.favorite.EpisodeTitleFormatter
import app.feedback.FeedbackCategory
import app.history.QualityPreference
import app.learning.DownloadingToast
import app.learning.EpisodeListPanel
import app.learning.GestureHintController
import app.learning.LearningPanel
import app.learning.NextEpisodeController
import app.learning.PlayButtonBinder
import app.learning.RecommendEndHandler
import app.learning.SeekControls
import app.learning.SeekControls2
import app.learning.TrackChooser
import app.pip.PipController
import app.playback2.MediaSessionManager
import app.playback2.PlayPauseController
import app.util.TimeFormatter
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.Gson
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.InStreamAd
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.cast.CustomData
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.KKTVExoPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar
import network.NetworkStatusHelper
import prompt.GuestPromptController
import seekbar.SeekHelper
import ui.components.CustomTabsLauncher

class NewPlayerActivity : CastActivity() {

    /**
     * Opens the feedback form with details about the current title and playback state.
     */
    private fun openFeedbackForm(category: FeedbackCategory = FeedbackCategory.UNKNOWN) {
        // With no playback state there is nothing to report, so no form opens.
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
                // This line is added only when a player exists; otherwise the report leaves it
                // out.
                player?.let { p -> it.append("\nIs Muted:").append(p.playbackSpeed == 0.0) }
            }
            .append("\nIs on WIFI:").append(NetworkStatusHelper.getInstance().isWifi)
            .toString()

        // With no player the reported time falls back to zero.
        val position = player?.position ?: 0L
        // The three placeholders are filled in order: title name, episode name, formatted
        // position.
        val url =
            "https://docs.google.com/forms/d/e/FORM_ID/viewform?usp=pp_url&entry.489146364=%s&entry.1326803539=%s&entry.1501177536=%s".format(
                currentTitle.name,
                currentEpisode.name,
                TimeFormatter.formatDuration(
                    position,
                    if (position >= 3600000L) TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND else TimeFormatter.TimeFormat.MINUTE_SECOND
                )
            )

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
        val extras = intent?.getParcelableExtra<EpisodePlayTarget>(EpisodePlayTarget::class.java.name)
        // Cast data is read only when the intent has no play target or that target allows offline
        // play; otherwise the cast session is ignored.
        if (isCastConnected() && (extras == null || extras.isOfflineAllowed)) {
            // Any failure reaching the cast context or parsing its JSON yields null, which callers
            // treat as nothing being cast.
            return try {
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
        // Same gate as getCastCustomData, so the transition is only touched when cast data could
        // be read.
        if (isCastConnected() && (extras == null || extras.isOfflineAllowed)) {
            val episode = Episode()
            val title = Title()
            val customData = getCastCustomData()
            // Without custom data the transition keeps its current title and episode. Only ids are
            // copied, so the new Title and Episode carry no other fields.
            if (customData != null) {
                episode.id = customData.episode.id
                title.setId(customData.episode.parentTitle.id)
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
        // The live marker follows the formatted name, e.g. "Name | 直播中".
        return if (title.isLiveContent) "$fullTitleName | 直播中" else fullTitleName
    }

    /**
     * Maps the current call-to-signing button to its upgrade page source.
     */
    private fun mapUpgradeSource(): AccountEvents.PageSource = when (castTrigger) {
        // Any other button, including UNKNOWN, maps to PageSource.UNKNOWN.
        CallToSigningEvent.CallToSigningButton.AVOD_CAST -> AccountEvents.PageSource.AVOD_CAST
        CallToSigningEvent.CallToSigningButton.AVOD_REMOVE_AD -> AccountEvents.PageSource.AVOD_REMOVE_AD
        CallToSigningEvent.CallToSigningButton.SVOD_TIP -> AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT
        else -> AccountEvents.PageSource.UNKNOWN
    }

    /**
     * Opens the upgrade page with the tracking source for the given entry point.
     */
    private fun showUpgradeDialog(source: AccountEvents.PageSource, forResult: Boolean = false) {
        // Sources without their own action, UNKNOWN among them, are tracked as the VIP episode
        // action.
        val action = when (source) {
            AccountEvents.PageSource.PLAYER -> ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
            AccountEvents.PageSource.AVOD_CAST -> ButtonClickTracker.ButtonAction.remote_cast_to_upgrade
            AccountEvents.PageSource.AVOD_REMOVE_AD -> ButtonClickTracker.ButtonAction.remove_ad_to_upgrade
            AccountEvents.PageSource.AVOD_EPISODE_END -> ButtonClickTracker.ButtonAction.free_episode_end_to_upgrade
            AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT -> ButtonClickTracker.ButtonAction.osd_tips_to_upgrade
            else -> ButtonClickTracker.ButtonAction.vip_episode_to_upgrade
        }
        // The click is posted before the upgrade page is launched.
        ButtonClickTracker.post(action)

        val upgradeTarget = MembershipUpgradeTarget().setPosition(source)

        if (forResult) {
            // Launching for a result returns the outcome to this activity under
            // LoginAction.requestCodeB.
            upgradeTarget.launchForResult(this, LoginAction.requestCodeB)
        } else {
            upgradeTarget.launch(this)
        }
    }

    private var heartbeatStarted = false
    private var keepControllerVisible = false
    private var stopped = false
    private var lastPosition = Pair("", 0)

    private var player: AbstractPlayer? = null
    private var currentState: PlayerViewModel.PlaybackInfo? = null
    private var controlView: View? = null

    /**
     * restoreCastEpisode writes into this, so it must be assigned before that call.
     */
    private lateinit var transition: EpisodePlayTarget

    private var episodeLayoutHelper: PlayButtonBinder? = null
    private var analytics3 = PlayPauseController()
    private var pipHelper: PipController? = null
    private var mpdSourceTipHelper: DownloadingToast? = null
    private var playerEpisodeUIHelper: EpisodeListPanel? = null
    private var adTracker: GuestPromptController? = null
    private var tracker = RecommendEndHandler()
    private var mediaHelper: ContextTracker? = null
    private var mediaTrackChooseHelper: TrackChooser? = null
    private var nextButtonController: NextEpisodeController? = null
    private var gestureTutorialHelper: GestureHintController? = null
    private var playControlHelper = SeekControls2()
    private var episodeListenerHost = SeekControls()
    private var seekProgressHelper = CustomTabsLauncher()

    /**
     * Both must be assigned before isActionAvailable or openFeedbackForm runs, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var learningHelper: LearningPanel
    private lateinit var seekBar: CustomTickSeekBar
    private var inStreamAd: InStreamAd? = null

    private val eventHub = MediaSessionManager()
    private var castTrigger: CallToSigningEvent.CallToSigningButton =
        CallToSigningEvent.CallToSigningButton.UNKNOWN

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
     * Checks whether a player gesture/control is currently allowed given ad, learning and live mode state.
     */
    private fun isActionAvailable(action: PlayerAction): Boolean {
        val player = player as? KKTVExoPlayer
        // A running ad counts as not started, so controller, volume and brightness gestures stay
        // refused while an ad plays even though the player has begun.
        val isStarted = player?.isStarted == true && player.isAdPlaying != true
        val isLive = currentState?.title?.isLiveContent == true
        // Live limits apply only once live content is actually playing; before that, live content
        // can still be paused, seeked or skipped.
        val isPlayingLive = isLive && isStarted
        
        return when (action) {
            // Step seeking also needs the learning panel closed and the seek bar to allow seeking.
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
        // Every quality not listed here, including any added later, returns -1 until it is mapped.
        return when (quality) {
            QualityPreference.Quality.FULL_HD -> 1080
            QualityPreference.Quality.HD -> 720
            QualityPreference.Quality.SD -> 480
            QualityPreference.Quality.LD -> 360
            else -> -1
        }
    }
}
