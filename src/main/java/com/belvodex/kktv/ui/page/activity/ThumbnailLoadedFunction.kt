/*
 * Function object that passes thumbnail cues in WebVTT form to the activity's setThumbnailCues;
 * invoke delegates to handleThumbnailLoaded.
 */
package com.belvodex.kktv.ui.page.activity

import com.google.android.exoplayer2.text.webvtt.WebvttCue

/**
 * Handle the thumbnail schedule information
 */
class ThumbnailLoadedFunction internal constructor(private val activity: NewPlayerActivity) :
    (List<WebvttCue>) -> Unit {
    fun handleThumbnailLoaded(thumbnails: List<WebvttCue>) {
        activity.setThumbnailCues(thumbnails)
    }

    override fun invoke(thumbnails: List<WebvttCue>) {
        handleThumbnailLoaded(thumbnails)
    }
}
