/*
 * Adds up repeated rewind and fast-forward taps into a running seconds total shown on a label, and
 * forwards button clicks to a registered SeekListener. bindSeekViews must run before any step or
 * visibility call, because the views are lateinit and the reset handler is created there. Each
 * step restarts a two-second reset timer. When it fires, the labels hide and both totals return to
 * zero.
 */
package app.learning

import android.view.View
import android.widget.TextView
import app.playback2.PlayPauseController
import resource.StringProvider
import app.util.DelayHandler
import listener.ListenerHolder
import com.belvodex.kktv.R

/** Rewind/fast-forward buttons and their accumulated-seconds labels. */
class SeekControls2 : ListenerHolder<SeekControls2.SeekListener>() {

    interface SeekListener {
        fun onRewindClick()
        fun onFastForwardClick()
    }

    private val seekInterval = StringProvider.getInstance().getInteger(R.integer.player_seek_interval)

    private lateinit var imageRewind: View
    private lateinit var textRewind: TextView
    private lateinit var imageFastForward: View
    private lateinit var textFastForward: TextView
    private var playerHelper: PlayPauseController? = null

    private var rewindTotal = 0
    private var fastForwardTotal = 0
    /**
     * Null until bindSeekViews, so scheduling or cancelling the reset does nothing before binding.
     */
    private var handler: DelayHandler? = null

    /**
     * The totals are zeroed even if the labels were already hidden by setRewindVisibility.
     */
    private val resetRunnable = Runnable {
        if (isSeekVisible) {
            hideSeekLabels()
        }
        rewindTotal = 0
        fastForwardTotal = 0
    }

    private fun onRewindButton(view: View) {
        // Clicks are dropped when no listener is registered.
        if (hasListener()) listener.onRewindClick()
    }

    private fun onFastForwardButton(view: View) {
        if (hasListener()) listener.onFastForwardClick()
    }

    /**
     * True while either seconds label is showing. resetRunnable checks it before hiding them.
     */
    private val isSeekVisible: Boolean
        get() {
            return textRewind.visibility == View.VISIBLE ||
                textFastForward.visibility == View.VISIBLE
        }

    private fun scheduleReset() {
        handler?.postDelayed(resetRunnable, 2000L)
    }

    private fun cancelReset() {
        handler?.removeCallbacks(resetRunnable)
    }

    fun getSeekInterval(): Int = seekInterval

    fun bindSeekViews(
        imageRewind: View,
        textRewind: TextView,
        imageFastForward: View,
        textFastForward: TextView,
        playerHelper: PlayPauseController?,
    ) {
        this.imageRewind = imageRewind
        this.textRewind = textRewind
        this.imageFastForward = imageFastForward
        this.textFastForward = textFastForward
        this.playerHelper = playerHelper
        imageRewind.setOnClickListener { onRewindButton(it) }
        textRewind.visibility = View.GONE
        imageFastForward.setOnClickListener { onFastForwardButton(it) }
        textFastForward.visibility = View.GONE
        handler = DelayHandler(imageRewind.context)
    }

    fun stepRewind() {
        // Cancelling before posting leaves one pending reset, so the two-second window restarts on
        // each tap. With an interval of 10, three taps show 10, 20, 30. A fast-forward tap then
        // zeroes this total and starts its own at 10.
        cancelReset()
        scheduleReset()
        fastForwardTotal = 0
        rewindTotal += seekInterval
        textRewind.text = StringProvider.getInstance()
            .getString(R.string.playback_control_seconds)
            .format(rewindTotal)
        textRewind.visibility = View.VISIBLE
        textFastForward.visibility = View.GONE
    }

    fun stepFastForward() {
        cancelReset()
        scheduleReset()
        rewindTotal = 0
        fastForwardTotal += seekInterval
        textRewind.visibility = View.GONE
        textFastForward.text = StringProvider.getInstance()
            .getString(R.string.playback_control_seconds)
            .format(fastForwardTotal)
        textFastForward.visibility = View.VISIBLE
    }

    private fun hideSeekLabels() {
        textRewind.visibility = View.GONE
        textFastForward.visibility = View.GONE
    }

    fun setRewindVisibility(isHiding: Boolean, visibility: Int) {
        // Only a hide call changes the label. Showing the controls again leaves it GONE until the
        // next step.
        if (isHiding) {
            textRewind.visibility = visibility
        }
        imageRewind.visibility = visibility
    }

    fun setFastForwardVisibility(isHiding: Boolean, visibility: Int) {
        if (isHiding) {
            textFastForward.visibility = visibility
        }
        imageFastForward.visibility = visibility
    }
}
