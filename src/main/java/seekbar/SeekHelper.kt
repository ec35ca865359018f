package seekbar

import android.widget.SeekBar

object SeekHelper {
    /**
     * Seeking is possible while the seek bar is enabled and knows the duration (its max).
     */
    fun isSeekEnabled(seekBar: SeekBar): Boolean = seekBar.isEnabled && seekBar.max > 0
}
