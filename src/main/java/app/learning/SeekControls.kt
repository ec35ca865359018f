/*
 * Runs the rewind and fast-forward controls, each with a label that adds up the seconds skipped.
 * bindViews must run before anything else, because it sets the lateinit views and creates the
 * DelayHandler. Clicks on the two layouts only notify the listener. seekRewind and seekForward add
 * seekInterval to their own counter, clear the other direction, and restart a 500 ms timer. When
 * the timer fires, it hides the labels and zeroes both counters.
 */
package app.learning

import android.view.View
import android.widget.TextView
import com.belvodex.kktv.R
import app.util.DelayHandler
import listener.ListenerHolder
import resource.StringProvider

class SeekControls : ListenerHolder<SeekControls.SeekControlListener>() {

  interface SeekControlListener {
    fun onRewind()
    fun onFastForward()
  }

  /**
   * One shared Runnable instance, so that removeCallbacks in cancelHide can find the pending post.
   */
  private val hideRunnable = Runnable { resetSeekState() }
  /**
   * Read once from an integer resource when the object is built.
   */
  private val seekInterval = StringProvider.getInstance().getInteger(R.integer.player_seek_interval)

  private lateinit var rewindLayout: View
  private lateinit var rewindText: TextView
  private lateinit var fastForwardLayout: View
  private lateinit var fastForwardText: TextView

  /**
   * Stays null until bindViews runs, so scheduleHide and cancelHide do nothing before that.
   */
  private var handler: DelayHandler? = null
  private var rewindSeconds = 0
  private var fastForwardSeconds = 0

  private fun onRewindClicked(view: View) {
    if (hasListener()) {
      getListener().onRewind()
    }
  }

  private fun onFastForwardClicked(view: View) {
    if (hasListener()) {
      getListener().onFastForward()
    }
  }

  fun isSeekLayoutVisible(): Boolean {
    return rewindLayout.visibility == View.VISIBLE ||
        fastForwardLayout.visibility == View.VISIBLE
  }

  private fun isSeekTextVisible(): Boolean {
    return rewindText.visibility == View.VISIBLE ||
        fastForwardText.visibility == View.VISIBLE
  }

  /**
   * The layouts are hidden only when a text is visible, but the counters are zeroed either way.
   */
  private fun resetSeekState() {
    if (isSeekTextVisible()) {
      setFastForwardVisibility(View.GONE)
      setRewindVisibility(View.GONE)
      hideSeekViews()
    }
    rewindSeconds = 0
    fastForwardSeconds = 0
  }

  /**
   * If seekInterval were 10, three rewinds less than 500 ms apart would show 10, 20 and 30. A
   * forward seek afterwards starts again at 10.
   */
  fun seekRewind() {
    // Cancelling first means the 500 ms countdown restarts from the latest press instead of the
    // first one.
    cancelHide()
    scheduleHide()
    fastForwardSeconds = 0
    setFastForwardVisibility(View.GONE)
    rewindSeconds += seekInterval

    @Suppress("SpellCheckingInspection")
    val msg = StringProvider.getInstance().getString(R.string.playback_control_seconds)
    rewindText.text = String.format(msg, rewindSeconds)
    setRewindVisibility(View.VISIBLE)
  }

  fun seekForward() {
    cancelHide()
    scheduleHide()
    rewindSeconds = 0
    setRewindVisibility(View.GONE)
    fastForwardSeconds += seekInterval

    @Suppress("SpellCheckingInspection")
    val msg = StringProvider.getInstance().getString(R.string.playback_control_seconds)
    fastForwardText.text = String.format(msg, fastForwardSeconds)
    setFastForwardVisibility(View.VISIBLE)
  }

  private fun setFastForwardVisibility(visibility: Int) {
    fastForwardText.visibility = visibility
    fastForwardLayout.visibility = visibility
  }

  private fun setRewindVisibility(visibility: Int) {
    rewindText.visibility = visibility
    rewindLayout.visibility = visibility
  }

  private fun scheduleHide() {
    handler?.postDelayed(hideRunnable, 500)
  }

  private fun cancelHide() {
    handler?.removeCallbacks(hideRunnable)
  }

  private fun hideSeekViews() {
    rewindText.visibility = View.GONE
    fastForwardText.visibility = View.GONE
  }

  fun bindViews(
    layoutPlaybackRewind: View,
    textPlaybackRewind: TextView,
    layoutPlaybackFastForward: View,
    textPlaybackFastForward: TextView
  ) {
    rewindLayout = layoutPlaybackRewind
    rewindText = textPlaybackRewind
    fastForwardLayout = layoutPlaybackFastForward
    fastForwardText = textPlaybackFastForward

    layoutPlaybackRewind.setOnClickListener { onRewindClicked(it) }
    // Only the texts are hidden here; the layouts keep their XML visibility, so
    // isSeekLayoutVisible can be true before any seek.
    textPlaybackRewind.visibility = View.GONE

    layoutPlaybackFastForward.setOnClickListener { onFastForwardClicked(it) }
    textPlaybackFastForward.visibility = View.GONE

    // The handler is built from the rewind layout's context.
    handler = DelayHandler(layoutPlaybackRewind.context)
  }
}
