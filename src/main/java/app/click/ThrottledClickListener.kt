package app.click

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * An OnClickListener that ignores rapid, repeated clicks on the same view.
 */
abstract class ThrottledClickListener(private val minimumInterval: Long) : View.OnClickListener {
    /**
     * Timestamps are kept per view. Weak keys let collected views drop out of the map.
     */
    private val clickTimestamps = WeakHashMap<View, Long>()

    override fun onClick(view: View) {
        val previousClickTime = clickTimestamps[view]
        val currentClickTime = SystemClock.uptimeMillis()
        // Ignored clicks also update the timestamp. With a 500 ms interval, clicks at 0, 400 and
        // 800 ms fire only at 0.
        clickTimestamps[view] = currentClickTime

        if (previousClickTime == null || abs(currentClickTime - previousClickTime) > minimumInterval) {
            onClickDebounced(view)
        }
    }

    /**
     * This is the function to be implemented. It will be called only if the click
     * is not within the throttle interval.
     * @param view The view that was clicked.
     */
    abstract fun onClickDebounced(view: View)
}
