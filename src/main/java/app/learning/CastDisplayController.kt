package app.learning

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import listener.ListenerHolder

/**
 * Tells the listener when the picture can reach another screen: a presentation display (screen
 * mirroring, a cable) is connected.
 */
class CastDisplayController(private val activity: Activity) : ListenerHolder<CastDisplayController.DisplayListener>() {

    fun interface DisplayListener {
        fun onDisplayDetected()
    }

    fun detect() {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        if (displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).isNotEmpty()) {
            listener?.onDisplayDetected()
        }
    }
}
