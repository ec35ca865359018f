package com.belvodex.kktv.ui.page.activity

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import account.AccountSession
import analytics.ButtonClickTracker
import app.action.EpisodePlayTarget
import app.action.LoginAction
import app.analytics2.AccountEvents
import app.analytics2.CallToSigningEvent
import eventbus.EventBus
import extensions.observeLiveData
import app.learning.DebugInfoOverlay
import app.learning.EpisodeListPanel
import app.learning.QualityToaster
import app.learning.SeekControls2
import app.playback2.PlaybackController
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.InStreamAd
import com.belvodex.kktv.sharelibrary.library.model.User
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import com.belvodex.kktv.sharelibrary.library.player.PlayerObserverRegistry
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel
import network.NetworkStatusHelper
import prompt.GuestPromptController

class NewPlayerActivity : CastActivity() {


    /**
     * Main |ViewModel|.
     */
    private lateinit var viewModel: PlayerViewModel

    private lateinit var transition: EpisodePlayTarget

    private var currentState: PlayerViewModel.PlaybackInfo? = null

    private lateinit var playerEpisodeUIHelper: EpisodeListPanel

    private lateinit var progressBar: ProgressBar

    private var controllerShown = false

    private var player: AbstractPlayer? = null

    private var inStreamAd: InStreamAd? = null
    private lateinit var adTracker: GuestPromptController

    private lateinit var profileDebugHelper: DebugInfoOverlay

    private lateinit var qualityChangeTipHelper: QualityToaster

    private lateinit var heartbeatHelper: PlaybackController

    private var playControlHelper: SeekControls2 = SeekControls2()

    /**
     * Stays UNKNOWN until a sign-up button sets it.
     */
    private var castTrigger: CallToSigningEvent.CallToSigningButton =
            CallToSigningEvent.CallToSigningButton.UNKNOWN

    private val analytics2 = ButtonClickTracker(ButtonClickTracker.Page.player)

    /**
     * Player state changed listener.
     */
    private val playerListener = object : PlayerObserverRegistry.PlayerObserver {

        override fun onPlayerReady() {

        }

        override fun onPlayerChanged() {
            // Releases the player this screen holds when the observed player changes.
            player?.release()
        }
    }

    private val gestureListener: PlayerListener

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
     * Throws if currentState is still null. True only when the current episode is the final
     * episode of the final serial and the title is ended. For example, serials [A, B] with B
     * holding episodes [5, 6], current episode 6 and isEnd set gives true; isEnd unset gives
     * false.
     */
    private val isLastEpisode: Boolean
        get() {
            // No serials, or an empty final serial, counts as not last, so indexing never runs on
            // an empty list.
            if (currentState!!.title.serials.isEmpty()) return false
            val lastEpisode = currentState!!.title.serials[currentState!!.title.serials.size - 1]
            if (lastEpisode.episodes.isEmpty()) return false
            val episodes = lastEpisode.episodes
            val lastEpisodeID = episodes[episodes.size - 1].id

            return lastEpisodeID == currentState!!.episode.id
                    && currentState!!.title.isEnd
        }

    private fun observeViewModel() {
        // Initialize |ViewModel| and observe on data changes.
        viewModel = ViewModelProvider(this, PlayerViewModelFactory()).get(PlayerViewModel::class.java)
        observeLiveData(viewModel.playbackLiveData, PlaybackAcquiredFunction(this))
        observeLiveData(viewModel.failureLiveData, PlaybackFailureFunction(this))
        observeLiveData(viewModel.subtitleCuesByLanguageLiveData, SubtitleCuesFunction(this))
        observeLiveData(viewModel.subtitleCuesLiveData, ThumbnailLoadedFunction(this))

        EventBus
                .getInstance()
                .register(eventBusListener)

        PlayerObserverRegistry.getInstance().addObserver(playerListener)
    }

    /**
     * Send heartbeats while online, not casting and not playing a downloaded
     * episode; stop them otherwise.
     */
    private fun updateHeartbeat() {
        val isOnline = NetworkStatusHelper.getInstance().isOnline

        // All three must hold. A downloaded episode stops heartbeats even while online and not
        // casting.
        if (isOnline && !isCastConnected()
                && !App.offline.isDownloaded(transition.episode.id)) {
            heartbeatHelper.onPlayerStateChanged(player)

        } else {
            heartbeatHelper.stop()
        }
    }

    companion object {

        private fun onRemoveAdClick(activity: NewPlayerActivity, p: View) {
            // A null user gives a null role, which falls into the else branch and opens login
            // rather than the account prompt.
            when (AccountSession.getSharedInstance().user?.role) {
                User.Role.VISITOR ->
                    activity.showAccountPrompt(AccountEvents.PageSource.AVOD_REMOVE_AD)
                else -> {
                    // Set before the callback is built, because the callback reads castTrigger for
                    // the button position.
                    activity.castTrigger = CallToSigningEvent.CallToSigningButton.AVOD_REMOVE_AD
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.remove_ad_to_sign_up)
                    // Jump from remove ads.
                    LoginAction()
                            .addCallback(CallToSigningEvent().withButtonPosition(activity.castTrigger))
                            .launchForResult(
                                    activity, LoginAction.requestCodeRemoveAd)

                }
            }
        }
        private fun onSvodTipClick(activity: NewPlayerActivity, v: View) {
            when (AccountSession.getSharedInstance().user?.role) {
                User.Role.VISITOR ->
                    activity.showAccountPrompt(AccountEvents.PageSource.PLAYER_SVOD_TOPLEFT)
                else -> {
                    activity.castTrigger = CallToSigningEvent.CallToSigningButton.SVOD_TIP
                    // Play from top left SVOD tip.
                    ButtonClickTracker.post(ButtonClickTracker.ButtonAction.osd_tips_to_sign_up)
                    // A request code separate from the remove-ad path lets the login result be
                    // told apart.
                    LoginAction()
                            .addCallback(CallToSigningEvent().withButtonPosition(activity.castTrigger))
                            .launchForResult(
                                    activity, LoginAction.requestCodeSvodTip)

                }
            }
        }
        private fun onCloseClick(activity: NewPlayerActivity, v: View) {
            activity.finish()
        }
    }

}
