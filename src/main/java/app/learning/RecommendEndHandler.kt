/*
 * Ends an episode by handing off to an end-of-episode recommendation. The next episode plays
 * through an EpisodePlayTarget launch that records the episode-end page source and the NEXT play
 * location.
 */
package app.learning

import android.app.Activity
import app.action.EpisodePlayTarget
import app.analytics2.AccountEvents
import app.analytics2.PlaySource
import app.cast.CastPlayer
import app.playback2.EpisodeEndHandler
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer

class RecommendEndHandler : EpisodeEndHandler() {

    private var recommendHelper: PlaybackCallback? = null

    override fun canEnd(player: AbstractPlayer): Boolean {
        // Cast playback never ends through this handler.
        return player !is CastPlayer
    }

    override fun shouldFinishAfterEnd(): Boolean {
        // showEndRecommend must have stored a helper first. Finishing happens only when the
        // recommendation is not showing.
        return !recommendHelper!!.isShowing()
    }

    override fun playEpisode(activity: Activity, title: Title, episode: Episode) {
        EpisodePlayTarget()
            .setTitle(title)
            .setEpisode(episode)
            .setVipRestricted(false)
            .setPosition(AccountEvents.PageSource.AVOD_EPISODE_END)
            .setLocation(PlaySource.NEXT)
            .launch(activity)
    }

    @Synchronized
    fun showEndRecommend(activity: Activity, player: AbstractPlayer?, recommendHelper: PlaybackCallback, title: Title, episode: Episode) {
        // The helper is stored before onEnd, under the instance lock, so shouldFinishAfterEnd sees
        // this call's helper.
        this.recommendHelper = recommendHelper
        onEnd(activity, player, title, episode)
    }
}
