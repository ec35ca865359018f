/*
 * Function object that hands a failed playback-info fetch to the activity's handleFailure; invoke
 * simply delegates to handlePlaybackFailure.
 */
package com.belvodex.kktv.ui.page.activity

import com.belvodex.kktv.sharelibrary.library.model.Failure

/**
 * Handles failure of fetching playback information
 */
class PlaybackFailureFunction internal constructor(private val activity: NewPlayerActivity) :
    (Failure) -> Unit {
    fun handlePlaybackFailure(failure: Failure) {
        activity.handleFailure(failure)
    }

    override fun invoke(failure: Failure) {
        handlePlaybackFailure(failure)
    }
}
