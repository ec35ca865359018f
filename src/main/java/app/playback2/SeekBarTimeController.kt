/*
 * Keeps a SeekBar, a current-time label and an extra-time label in step with the playback
 * position, and reports seek start and end to one SeekListener. bind must come first: it stores
 * the views and disables the bar. setDuration then enables the bar, sets max and registers this as
 * its change listener, so labels refresh only after that. Seeks come from touch tracking or from
 * seekBy/stopSeek, where the seeking flag gives one start and one end per gesture. Tapping the
 * extra-time area toggles the label between total and remaining time.
 */
package app.playback2

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.util.TimeFormatter
import listener.ListenerHolder

abstract class SeekBarTimeController : SeekBar.OnSeekBarChangeListener {

    private var seekBar: SeekBar? = null

    private var currentTimeText: TextView? = null
    private var extraTimeText: TextView? = null
    private var extraTimeInfoLayout: View? = null

    private var displayMode = TimeDisplayMode.REMAIN

    private enum class TimeDisplayMode {
        // total duration
        TOTAL,
        // remaining time
        REMAIN
    }

    protected fun getSeekBar(): SeekBar {
        return seekBar ?: throw UninitializedPropertyAccessException("lateinit property seekBar has not been initialized")
    }

    protected fun setSeekBar(seekBar: SeekBar) {
        this.seekBar = seekBar
    }

    fun bind(textCurrent: TextView, seekBar: SeekBar, layoutExtraTimeInfo: View, textExtraTimeInfo: TextView) {
        currentTimeText = textCurrent
        setSeekBar(seekBar)
        extraTimeInfoLayout = layoutExtraTimeInfo
        layoutExtraTimeInfo.setOnClickListener { v -> onExtraTimeClick(v) }
        extraTimeText = textExtraTimeInfo
        // Stays disabled until setDuration supplies a max.
        seekBar.isEnabled = false
    }

    private fun formatTime(timeMilliseconds: Long): String {
        val seconds = timeMilliseconds / 1000
        // The hour format starts at 3600 seconds: 3599999 ms gives 3599 s and MINUTE_SECOND, while
        // 3600000 ms switches to HOUR_MINUTE_SECOND.
        val format = if (seconds >= 3600) TimeFormatter.TimeFormat.HOUR_MINUTE_SECOND else TimeFormatter.TimeFormat.MINUTE_SECOND
        return TimeFormatter.formatDuration(timeMilliseconds, format)
    }

    fun setDuration(duration: Int) {
        getSeekBar().isEnabled = true
        currentTimeText!!.text = TimeFormatter.formatDuration(0, TimeFormatter.TimeFormat.MINUTE_SECOND)
        getSeekBar().max = duration
        // Registered last, so progress changes before a duration is known do not touch the labels.
        getSeekBar().setOnSeekBarChangeListener(this)
    }

    private val count: Long
        get() = getSeekBar().max.toLong()

    /**
     * Remaining time is max minus progress: max 600000 and progress 150000 give 450000, formatted
     * as milliseconds.
     */
    private val remain: Long
        get() = (getSeekBar().max - getSeekBar().progress).toLong()

    private fun onExtraTimeClick(v: View) {
        val values = TimeDisplayMode.values()
        // Cycles by ordinal: REMAIN (1) becomes (1+1)%2 = 0, which is TOTAL, and TOTAL becomes
        // REMAIN.
        displayMode = values[(displayMode.ordinal + 1) % values.size]
        updateTimeText()
    }

    /**
     * Told when a seek starts and ends: a drag of the bar, or a drag over the player (seekBy, then
     * stopSeek).
     */
    interface SeekListener {
        fun onSeekStart()
        fun onSeekEnd()
    }

    val listener = ListenerHolder<SeekListener>()

    /**
     * While false, seekBy moves nothing (the learning panel's repeat mode turns it off).
     */
    var enabled = true

    /**
     * Set only by seekBy and cleared by stopSeek; touch drags report through the tracking
     * callbacks instead.
     */
    private var seeking = false

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener.listener?.onSeekStart()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener.listener?.onSeekEnd()
    }

    /**
     * Moves the bar by offset (in its progress units); the first move starts a seek.
     */
    fun seekBy(offset: Float) {
        if (!enabled) return
        if (!seeking) {
            seeking = true
            listener.listener?.onSeekStart()
        }
        // The float offset is added and then truncated to an int; the SeekBar clamps the result to
        // its range.
        getSeekBar().progress = (getSeekBar().progress + offset).toInt()
    }

    /**
     * Ends a seek that seekBy started.
     */
    fun stopSeek() {
        if (!seeking) return
        seeking = false
        listener.listener?.onSeekEnd()
    }

    /**
     * Runs for user and programmatic changes alike, since fromUser is ignored, and refreshes both
     * labels.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        currentTimeText!!.text = formatTime(progress.toLong())
        updateTimeText()
    }

    private fun updateTimeText() {
        when (displayMode) {
            TimeDisplayMode.TOTAL -> extraTimeText!!.text = "  " + formatTime(this.count)
            TimeDisplayMode.REMAIN -> extraTimeText!!.text = "- " + formatTime(this.remain)
        }
    }

}
