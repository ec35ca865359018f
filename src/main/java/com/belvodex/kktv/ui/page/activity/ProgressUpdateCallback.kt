package com.belvodex.kktv.ui.page.activity

class ProgressUpdateCallback(
    private val listener: PlayerListener,
    private val activity: NewPlayerActivity
) : (Int) -> Unit {

    override fun invoke(newProgress: Int) {
        updateSeekProgress(newProgress)
    }

    private fun updateSeekProgress(newProgress: Int) {
        // The seek bar is updated even when there is no player to seek.
        if (listener.player != null) listener.player!!.seekTo(newProgress.toLong())
        activity.seekBar.progress = newProgress
    }
}
