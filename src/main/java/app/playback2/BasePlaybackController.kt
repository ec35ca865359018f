/*
 * Base listener for an AbstractPlayer that holds the title and episode being played and passes
 * player events on to watch-history tracking, a buffering toast and a play/pause controller.
 * attach must run before events arrive: it sets the activity, player and handlers and builds a
 * fresh ToastPresenter, and getActivity throws until then. Errors go through onPlaybackError. It
 * pauses the player, saves progress and dismisses the toast, then branches on the error type.
 * Dialog buttons either restart by stopping the player or release it and finish the activity.
 * Subclasses supply format, progress and ad-countdown handling.
 */
package app.playback2

import android.app.Activity
import android.content.DialogInterface
import analytics.VideoPlaybackTracker
import app.base.AppStrings
import app.history.WatchHistoryManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer
import dialog.AlertDialogFactory
import dialog.DialogButton
import network.NetworkStatusHelper

abstract class BasePlaybackController : AbstractPlayer.PlayerListener {

    /**
     * Reset to MAX_RETRY_COUNT by onError; read and post-decremented only in the generic error
     * branch, and only when canRetry() is true.
     */
    private var retryCount = MAX_RETRY_COUNT

    private var player: AbstractPlayer? = null

    private var progressHandler: PlayPauseController? = null
    private var stateListener: EpisodeEndHandler? = null

    /**
     * When true, the pause, seek and error callbacks leave the buffering toast alone; attach still
     * hides an earlier toast regardless.
     */
    private var silent: Boolean = false

    private var bufferingToast: ToastPresenter? = null

    // property
    private var activity: Activity? = null
    private var title = Title()
    private var episode = Episode()
    private var trackingEnabled = true

    // getters
    protected fun getActivity(): Activity {
        // Throws until initialize or setActivity has stored an activity, so it returns non-null
        // after attach.
        return this.activity ?: throw UninitializedPropertyAccessException("lateinit property activity has not been initialized")
    }

    fun getTitle(): Title {
        return this.title
    }

    protected fun getPlayer(): AbstractPlayer? {
        return this.player
    }

    /**
     * Replaces only activity, player, title and episode; handlers, toast and the tracking flag are
     * set by attach.
     */
    fun initialize(activity: Activity, player: AbstractPlayer?, title: Title, episode: Episode) {
        setActivity(activity)
        this.player = player
        this.title = title
        this.episode = episode
    }

    protected fun onSetup() {

    }

    fun canRetry(): Boolean {
        return false
    }

    /**
     * A null progressHandler or listener keeps the previously attached one rather than clearing
     * it.
     */
    fun attach(activity: Activity, player: AbstractPlayer?, progressHandler: PlayPauseController?,
               listener: EpisodeEndHandler?, title: Title, episode: Episode,
               trackingEnabled: Boolean, silent: Boolean) {
        this.silent = silent
        initialize(activity, player, title, episode)

        if (progressHandler != null) {
            this.progressHandler = progressHandler
        }

        if (listener != null) {
            this.stateListener = listener
        }

        // An earlier toast is hidden before a new one is built for this activity, so it does not
        // stay on screen after re-attaching.
        if (bufferingToast != null) {
            bufferingToast!!.hide()
        }

        bufferingToast = ToastPresenter(activity)

        this.trackingEnabled = trackingEnabled
    }

    protected fun setActivity(activity: Activity) {
        this.activity = activity
    }

    abstract fun onVideoFormatChanged(bitrate: Long, height: Long)

    abstract override fun onProgress(position: Int, bufferPosition: Int, duration: Int)

    override fun onPrepared() {
        val player = player
        if (player != null) {
            // endOffset is clamped down to the player's position: endOffset 120000 with position
            // 45000 gives 45000, while a position past endOffset leaves it unchanged.
            episode.endOffset = Math.min(player.position.toLong(), episode.endOffset)
            if (trackingEnabled) {
                WatchHistoryManager.getInstance().updatePlayback(title, episode)
            }
        }
    }

    abstract fun onAdCountdown(countdown: Int)

    override fun onError() {
        // Restores the full retry budget and tells the episode-end handler to reset.
        retryCount = MAX_RETRY_COUNT
        if (stateListener != null) {
            stateListener!!.reset()
        }
    }

    override fun onPause() {
        if (bufferingToast != null && !silent) {
            bufferingToast!!.cancel()
        }
    }

    override fun onSeekStarted() {
        if (bufferingToast != null && !silent) {
            bufferingToast!!.hide()
        }
        if (trackingEnabled) {
            // Progress is saved when the seek starts, before the position moves.
            WatchHistoryManager.getInstance().recordProgress(title, episode, player)
        }
    }

    override fun onSeekFinished() {
        if (bufferingToast != null && !silent) {
            bufferingToast!!.scheduleShow()
        }
    }

    override fun onStateChanged(oldState: AbstractPlayer.PlayerState, newState: AbstractPlayer.PlayerState) {
        if (progressHandler != null) {
            progressHandler!!.onStateChanged(oldState, newState)
        }

        if (trackingEnabled) {
            // History sees every transition, after the play/pause controller has handled it.
            WatchHistoryManager.getInstance().onPlayerStateChanged(oldState, newState, title, episode, player)
        }
    }

    override fun onResume() {

    }

    open fun onPlaybackError(errorType: AbstractPlayer.ErrorType?, code: Int, msg: String?, e: Exception?) {
        // The player is paused with reason ERROR and progress is saved before any dialog appears,
        // so history keeps the last position even if the user exits.
        player?.pausePlayback(VideoPlaybackTracker.PlaybackEndReason.ERROR)

        if (trackingEnabled) {
            WatchHistoryManager.getInstance().recordProgress(title, episode, player)
        }

        if (bufferingToast != null && !silent) {
            bufferingToast!!.dismiss()
        }

        when (errorType) {
            // HTTP errors are only reported with msg; no dialog is shown.
            AbstractPlayer.ErrorType.HTTP -> FirebaseCrashlytics.getInstance().recordException(Exception(msg))
            AbstractPlayer.ErrorType.NET -> {
                val activity = getActivity() ?: return
                // The wording depends on whether the device is online at the moment of the error.
                val msg2 = if (NetworkStatusHelper.getInstance().isOnline) activity.getString(AppStrings.network_error) else activity.getString(AppStrings.network_not_available_error)
                val act = activity.getString(AppStrings.retry)
                // Retry stops the player through restartPlayback. Exit releases the player and
                // finishes the activity. Cancelling finishes without releasing.
                AlertDialogFactory.showSimpleDialog(activity, "", msg2, DialogButton(act) { dialog, which -> retryOnNetworkError(dialog, which) }, null, DialogButton(activity.getString(AppStrings.exit)) { dialog, which -> exitOnNetworkError(dialog, which) }, DialogInterface.OnCancelListener { dialog -> exitOnNetworkDismiss(dialog) }, true)
            }
            AbstractPlayer.ErrorType.DRM -> {
                val activity = getActivity()
                // When offline, the dialog shows drm_offline_error with a Close button wired to
                // the generic handlers. When online, it shows drm_error with Exit wired to the DRM
                // handlers. Both sets act the same way.
                if (!NetworkStatusHelper.getInstance().isOnline || activity == null) {
                    if (activity != null) {
                        val msg2 = activity.getString(AppStrings.drm_offline_error)
                        val act = activity.getString(AppStrings.retry)
                        AlertDialogFactory.showSimpleDialog(activity, "", msg2, DialogButton(act) { dialog, which -> retryOnGenericError(dialog, which) }, null, DialogButton(activity.getString(AppStrings.close)) { dialog, which -> exitOnGenericError(dialog, which) }, DialogInterface.OnCancelListener { dialog -> exitOnGenericDismiss(dialog) }, true)
                    }
                } else {
                    val msg2 = activity.getString(AppStrings.drm_error)
                    val act = activity.getString(AppStrings.retry)
                    AlertDialogFactory.showSimpleDialog(activity, "", msg2, DialogButton(act) { dialog, which -> retryOnDrmError(dialog, which) }, null, DialogButton(activity.getString(AppStrings.exit)) { dialog, which -> exitOnDrmError(dialog, which) }, DialogInterface.OnCancelListener { dialog -> exitOnDrmDismiss(dialog) }, true)
                }
            }
            else -> {
                if (errorType == AbstractPlayer.ErrorType.DECODER) {
                    // DECODER errors require a non-null e, because it is forced with !!.
                    FirebaseCrashlytics.getInstance().recordException(e!!)
                }

                // canRetry() returns false, so && short-circuits: retryCount is neither tested nor
                // decremented, and the error dialog is shown.
                if (canRetry() && retryCount-- > 0) {
                    restartPlayback()
                } else {
                    val activity = getActivity()
                    if (activity != null) {
                        val pattern = activity.getString(AppStrings.playback_error)
                        val errorCode = code.toString()
                        // The playback_error pattern receives the code as text; code 1003 fills in
                        // "1003".
                        val msg = String.format(pattern, errorCode)
                        val btn1 = activity.getString(AppStrings.confirm)
                        // Confirm and cancel both release the player and finish the activity.
                        AlertDialogFactory.showSimpleDialog(activity, "", msg, DialogButton(btn1) { dialog, which -> releaseAndExit(dialog, which) }, null, null, DialogInterface.OnCancelListener { dialog -> releaseAndExitOnDismiss(dialog) }, true)
                    }
                }
            }
        }
    }

    fun finishActivity(activity: Activity, dialog: DialogInterface?) {
        activity.finish()
    }

    /**
     * Dismiss handlers finish without releasing the player; the button handlers release it first.
     */
    private fun exitOnDrmDismiss(dialog: DialogInterface) {
        finishActivity(getActivity()!!, dialog)
    }

    private fun exitOnDrmError(dialog: DialogInterface, which: Int) {
        player?.release()
        finishActivity(getActivity()!!, dialog)
    }

    private fun retryOnDrmError(dialog: DialogInterface, which: Int) {
        restartPlayback()
    }

    private fun exitOnGenericDismiss(dialog: DialogInterface) {
        finishActivity(getActivity()!!, dialog)
    }

    private fun exitOnGenericError(dialog: DialogInterface, which: Int) {
        player?.release()
        finishActivity(getActivity()!!, dialog)
    }

    private fun retryOnGenericError(dialog: DialogInterface, which: Int) {
        restartPlayback()
    }

    private fun exitOnNetworkDismiss(dialog: DialogInterface) {
        finishActivity(getActivity()!!, dialog)
    }

    private fun exitOnNetworkError(dialog: DialogInterface, which: Int) {
        player?.release()
        finishActivity(getActivity()!!, dialog)
    }

    private fun releaseAndExitOnDismiss(dialog: DialogInterface) {
        player?.release()
        finishActivity(getActivity()!!, dialog)
    }

    private fun releaseAndExit(dialog: DialogInterface, which: Int) {
        player?.release()
        finishActivity(getActivity()!!, dialog)
    }

    private fun retryOnNetworkError(dialog: DialogInterface, which: Int) {
        restartPlayback()
    }

    /**
     * Every retry path ends here; it only stops the player, and nothing in this class starts it
     * again.
     */
    protected fun restartPlayback() {
        player?.stopPlayback()
    }

    companion object {
        private const val MAX_RETRY_COUNT = 3
    }

}
