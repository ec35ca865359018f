/*
 * Seek-bar listener for the player screen that keeps the base SeekBarTimeController behaviour and
 * also moves the thumbnail preview while progress changes.
 */
package com.belvodex.kktv.ui.page.activity

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.playback2.SeekBarTimeController
import com.belvodex.kktv.sharelibrary.ui.custom.CustomTickSeekBar

/**
 * Receives callback from TickSeekBar while seeking
 */
class TickSeekBarListener internal constructor(
    private val activity: NewPlayerActivity,
    highDefDescTextView: TextView?, fullScreenTickSeekbar: CustomTickSeekBar,
    startTrackingTouchIcon: View, descSpaceHolder: View?,
) :
    SeekBarTimeController() {
    /**
     * highDefDescTextView is force-unwrapped and descSpaceHolder is cast to TextView, so a null
     * argument or a non-TextView placeholder throws during construction.
     */
    init {
        bind(
        highDefDescTextView!!,
        fullScreenTickSeekbar,
        startTrackingTouchIcon,
        descSpaceHolder as TextView
    )
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onProgressChanged(seekBar, progress, fromUser)
        // The preview updates only when a preview exists, the controller is kept visible, and a
        // player is present to supply the duration.
        if (activity.thumbnailPreview != null && activity.keepControllerVisible && activity.player != null) {
            activity.thumbnailPreview!!.updateProgress(
                seekBar, progress, activity.player!!.duration
            )
        }
    }
}
