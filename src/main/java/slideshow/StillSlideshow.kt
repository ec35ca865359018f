/*
 * Cycles still-image URLs on a main-thread handler. setStills shows the start still on front and
 * schedules next. Each run of next loads the following still into the hidden view, swaps the two
 * alphas and schedules itself again. pause and resume stop and restart the cycle, and release also
 * clears both views.
 */
package slideshow

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import app.image.ImageLoader
import app.ui3.ImageSizeHelper

/**
 * Shows a title's stills one after another, cross-fading between two image views every
 * intervalMs while resumed.
 */
class StillSlideshow(private val front: ImageView, private val back: ImageView, private val intervalMs: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var stills: List<String> = emptyList()
    private var index = 0
    private var running = false
    private var frontShown = true

    private val next = object : Runnable {
        override fun run() {
            if (stills.size < 2) return
            // Wraps around: with 3 stills, index 2 goes back to 0.
            index = (index + 1) % stills.size
            val (shown, hidden) = if (frontShown) front to back else back to front
            load(hidden, stills[index])
            hidden.animate().alpha(1f).start()
            shown.animate().alpha(0f).start()
            frontShown = !frontShown
            handler.postDelayed(this, intervalMs)
        }
    }

    fun setStills(stills: List<String>, startIndex: Int) {
        this.stills = stills
        // An out-of-range start, such as 5 with 3 stills, falls back to 0.
        index = if (startIndex in stills.indices) startIndex else 0
        frontShown = true
        back.alpha = 0f
        front.alpha = 1f
        if (stills.isNotEmpty()) load(front, stills[index])
        // Drops any pending run and clears running, so resume schedules afresh for the new list.
        handler.removeCallbacks(next)
        running = false
        resume()
    }

    fun pause() {
        running = false
        handler.removeCallbacks(next)
    }

    fun resume() {
        // Zero or one still never schedules a run, and running stops next from being posted twice.
        if (!running && stills.size > 1) {
            running = true
            handler.postDelayed(next, intervalMs)
        }
    }

    fun release() {
        pause()
        ImageLoader.getInstance().clear(front)
        ImageLoader.getInstance().clear(back)
    }

    private fun load(view: ImageView, url: String) {
        ImageLoader.getInstance().load(ImageSizeHelper.getInstance().getStillImageUrl(url), 0, 0, view)
    }
}
