package app.playback3

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.dialog.RatingDialog
import app.dialog2.DialogLauncher
import eventbus.EventBus
import event.PromptEvent
import app.features.RatingEvents
import app.features.UserRatingPreferences
import app.media.EpisodeLocator
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import network.NetworkStatusHelper

/**
 * A helper class that tracks playback progress and triggers rating events when an episode is
 * considered "complete".
 *
 * Progress only counts while the position moves forward by less than six seconds at a time.
 * Once more than 60 % of the duration has been watched, the episode is checked once and counts if:
 * - it is the last episode of its serial, unless the title is still airing and this is its latest serial, or
 * - it is available offline.
 */
class EpisodeCompletionTracker(private val appContext: Context) {
    private var watchedMillis = 0
    private var lastPosition = 0
    /**
     * Set before the check runs, so completion is judged once per tracker; reset() never clears
     * it.
     */
    private var completionSent = false
    private val prompter: UserRatingPreferences = UserRatingPreferences(appContext)


    private fun shouldTrackCompletion(title: Title, episode: Episode): Boolean {
        val serials = title.serials ?: return false
        if (serials.isEmpty()) return false

        val locator = EpisodeLocator(title, episode)
        val serial = title.serials[locator.serialIndex]
        val isLastEpisode = serial.episodes.lastOrNull()!!.id == episode.id
        // An ended title never counts as still airing; otherwise only the latest serial is treated
        // as airing.
        val isLastSeason = if (title.isEnd) false else locator.serialIndex == title.serials.size - 1
        return (isLastEpisode && !isLastSeason) || App.offline.isOffline(episode.id)

    }

    fun onProgress(position: Int, duration: Int,  title: Title, episode: Episode) {
        val diff = position - lastPosition
        val diffSeconds = diff / 1000
        // Integer division, so steps of 0 to 5999 ms count. Backward steps of under 1000 ms also
        // give 0 and subtract. Seeks are ignored.
        if (diffSeconds in 0..5) {
            watchedMillis += diff
        }
        // Updated even after a rejected jump, so counting resumes from the new position.
        lastPosition = position
        // For example, with 60000 ms duration more than 36000 ms must be watched.
        if (watchedMillis > (duration * 0.6f).toInt() && !completionSent) {
            completionSent = true
            if (shouldTrackCompletion(title, episode)) {
                if (App.offline.isOffline(episode.id)){
                    // After two or more recorded offline episodes and with a connection, ask now.
                    // Otherwise record this one unless the prompt was already shown.
                    if (prompter.offlineWatchedCount >= 2 && NetworkStatusHelper.getInstance().isOnline) {
                        EventBus.getInstance().post(PromptEvent(RatingEvents.RatingTiming.THREE_EPISODE))
                    } else if (!prompter.isShown) {
                        prompter.addOfflineWatched(episode)
                    }
                } else {
                    EventBus.getInstance().post(PromptEvent(RatingEvents.RatingTiming.COMPLETED))
                }
            }
        }
    }

    /**
     * Only the position restarts; watched time and the sent flag carry over.
     */
    fun reset() {
        lastPosition = 0
    }

    fun showPrompt(timing: RatingEvents.RatingTiming) {
        if (!prompter.isShown) {
            // With any other context nothing is shown.
            if (appContext is AppCompatActivity) {
                DialogLauncher().setDelay(200).setFragmentManager(appContext.supportFragmentManager).setDialog(RatingDialog.newInstance(timing))
                    .show(appContext, object : DialogLauncher.ShowCallback {
                        override fun canShow(): Boolean {
                            return true
                        }
                        // Clearing the offline list restarts the offline count for the next
                        // prompt.
                        override fun onShow() {
                            prompter.markShown()
                            prompter.clearOfflineWatched()
                        }
                    })
            }

        }
    }
}
