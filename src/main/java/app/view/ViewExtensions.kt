package app.view

import android.view.View
import app.click.ThrottledClickListener

/**
 * Adds a debounced click listener to this View.
 *
 * Clicks occurring within the [interval] will be ignored.
 *
 * @param interval The minimum time interval in milliseconds between two consecutive clicks
 * to be considered valid. Defaults to 500ms.
 * @param action The lambda to be executed when a valid click occurs.
 */
fun View.setDebouncedClickListener(interval: Long = 500, action: () -> Unit) {
    // Replaces any click listener already on the view. Each call starts a fresh timestamp map, so
    // throttling restarts.
    setOnClickListener(object : ThrottledClickListener(interval) {
        override fun onClickDebounced(view: View) {
            action()
        }
    })
}
