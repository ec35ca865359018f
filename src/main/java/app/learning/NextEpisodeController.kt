package app.learning

import android.view.View
import app.action.EpisodePlayTarget
import app.analytics2.PlaySource
import app.playback2.NextEpisodeFinder
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The "next episode" button: shown while the title has an episode after the playing one, and a
 * click plays that episode from its start.
 */
class NextEpisodeController(private val nextButton: View) {

    fun setEpisode(title: Title, episode: Episode) {
        val next = NextEpisodeFinder(title, episode).findNextEpisode()
        nextButton.visibility = if (next != null) View.VISIBLE else View.GONE
        nextButton.setOnClickListener {
            if (next != null) {
                next.offset = 0L
                EpisodePlayTarget()
                    .setTitle(title)
                    .setEpisode(next)
                    .setLocation(PlaySource.NEXT)
                    .launch(nextButton.context)
            }
        }
    }
}
