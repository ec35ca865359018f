/*
 * Handles the end of an episode once. It marks the episode complete on the passed object, on the
 * matching entry in the title's serial lists and on the title's last-played entry. It then either
 * plays the next episode from the start or lets the player finish the activity. Subclasses decide
 * whether the player may end, how the next episode is played and whether to finish. reset() must
 * be called before another end is handled.
 */
package app.playback2

import android.app.Activity
import app.media.EpisodeLocator
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer

abstract class EpisodeEndHandler
{
    // Set once the end of the current episode has been handled, until reset() is called
    private var endHandled = false

    @Synchronized
    fun onEnd(activity: Activity, player: AbstractPlayer?, title: Title, episode: Episode, playNext: Boolean = true)
    {
        // A second onEnd before reset(), or a null or refusing player, does nothing, so repeated
        // end events cannot advance twice.
        if (endHandled || player == null || !canEnd(player))
            return

        endHandled = true

        episode.isComplete = true

        val el = EpisodeLocator(title, episode)
        if (el.isFound)
            title.serials[el.serialIndex()].episodes[el.episodeIndex()].isComplete = true
        if (title.lastPlayed.id == episode.id)
            title.lastPlayed.isComplete = true

        if (!playNext)
            return

        val ef = NextEpisodeFinder(title, episode)

        val nextEpisode = ef.findNextEpisode()

        if (nextEpisode != null)
        {
            // Starting at zero rather than at a saved offset plays the next episode from its
            // beginning.
            nextEpisode.offset = 0L
            playEpisode(activity, title, nextEpisode)
        }
        else if (shouldFinishAfterEnd())
            player.finishActivity(activity)
    }

    @Synchronized
    fun reset()
    {
        endHandled = false
    }

    protected abstract fun shouldFinishAfterEnd(): Boolean
    protected abstract fun playEpisode(activity: Activity, title: Title, episode: Episode)
    protected abstract fun canEnd(player: AbstractPlayer): Boolean
}
