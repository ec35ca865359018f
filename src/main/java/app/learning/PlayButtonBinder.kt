/*
 * Wires a play button so that a tap passes the player's current state to an episode list panel. It
 * also shows or hides the button from the title type and an EpisodeLocator. bindPlayButton keeps
 * the button in a field and captures the player and panel in the click listener, so binding again
 * replaces both.
 */
package app.learning

import android.view.View
import app.media.EpisodeLocator
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer

class PlayButtonBinder {
    private var playButton: View? = null

    private fun onPlayClick(
        player: AbstractPlayer?,
        episodeListPanel: EpisodeListPanel?,
        view: View?
    ) {
        notifyPlayState(player, episodeListPanel)
    }

    /**
     * A null player and a null player state both fall back to PLAYING, so the panel always
     * receives a non-null state.
     */
    private fun notifyPlayState(player: AbstractPlayer?, episodeListPanel: EpisodeListPanel?) {
        var state: AbstractPlayer.PlayerState =
            AbstractPlayer.PlayerState.PLAYING
        if (player != null) {
            state = player.state ?: AbstractPlayer.PlayerState.PLAYING
        }
        episodeListPanel?.showPanel(state)
    }

    fun bindPlayButton(
        playButton: View?,
        player: AbstractPlayer?,
        title: Title?,
        episode: Episode?,
        episodeListPanel: EpisodeListPanel?
    ) {
        this.playButton = playButton
        if (playButton != null) {
            playButton.setOnClickListener { view ->
                onPlayClick(
                    player,
                    episodeListPanel,
                    view
                )
            }
        }
        // A null title gives null here, which is not FILM, so it still takes the locator branch.
        // Films always hide the button.
        if ((title?.type ?: null) !== TitleCompact.Type.FILM) {
            val locator = EpisodeLocator(title, episode)
            if (this.playButton != null) {
                this.playButton!!.visibility =
                    if (locator.shouldShow()) View.VISIBLE else View.GONE
            }
        } else if (this.playButton != null) {
            this.playButton!!.visibility = View.GONE
        }
    }
}
