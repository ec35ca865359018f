/*
 * Function object that passes acquired playback information to the activity's startPlayback.
 * Invoking it is the same as calling handlePlaybackAcquired, so it can be passed as a lambda or
 * called directly.
 */
package com.belvodex.kktv.ui.page.activity

import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel

/**
 * Handles playback information acquired
 */
class PlaybackAcquiredFunction internal constructor(private val activity: NewPlayerActivity) :
    (PlayerViewModel.PlaybackInfo) -> Unit {
    fun handlePlaybackAcquired(playback: PlayerViewModel.PlaybackInfo) {
        activity.startPlayback(playback)
    }

    override fun invoke(playback: PlayerViewModel.PlaybackInfo) {
        handlePlaybackAcquired(playback)
    }
}
