package com.belvodex.kktv.ui.page.activity

class ProgressUpdateCallback(
    private val listener: PlayerListener,
    private val activity: NewPlayerActivity
) : (Int) -> Unit {

    override fun invoke(newProgress: Int) {
        updateSeekProgress(newProgress)
    }

    private fun updateSeekProgress(newProgress: Int) {
        // The seek bar is updated even when there is no player to seek. The repeat section starts
        // at newProgress seconds; the player and the bar take milliseconds.
        if (activity.player != null) activity.player!!.seekTo(newProgress * 1000)
        activity.seekBar.progress = newProgress * 1000
    }
}
