/*
 * Builds click listeners that play the title's last episode through an EpisodePlayTarget.
 */
package app.title

import android.view.View
import app.action.EpisodePlayTarget
import app.analytics2.PlaySource
import app.favorite.PlaybackProgressText
import com.belvodex.kktv.sharelibrary.library.model.Title

open class TitleClickPresenter(title: Title, isFavoriteMode: Boolean) : PlaybackProgressText(title, isFavoriteMode) {

    /**
     * Sets the location only on EpisodePlayTarget listeners. Listeners of any other type from an
     * overriding createClickListener are returned unchanged.
     */
    fun createClickListenerFor(location: PlaySource): View.OnClickListener {
        val clickListener = createClickListener()

        if (clickListener is EpisodePlayTarget) {
            clickListener.setLocation(location).setShowPrompt(clickListener.isShowPrompt)
        }

        return clickListener
    }

    open fun createClickListener(): View.OnClickListener {
        return EpisodePlayTarget().apply {
            setTitle(this@TitleClickPresenter.title)
            setEpisode(lastEpisode)
        }
    }
}
