/*
 * Both methods overwrite the decor view's whole systemUiVisibility and then notify the listener
 * held by ListenerHolder. release drops that listener, so later calls tell no one.
 */
package app.learning

import android.app.Activity
import android.view.View
import listener.ListenerHolder

/**
 * Hides the system bars over the player (fullscreen) and shows them again, telling the listener.
 */
class FullscreenController(private val activity: Activity) : ListenerHolder<FullscreenController.FullscreenListener>() {

    interface FullscreenListener {
        fun onEnterFullscreen()
        fun onExitFullscreen()
    }

    @Suppress("DEPRECATION")
    fun enterFullscreen() {
        // Sticky immersive lets a swipe show the bars briefly and hide them again without leaving
        // fullscreen.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        listener?.onEnterFullscreen()
    }

    @Suppress("DEPRECATION")
    fun exitFullscreen() {
        // The layout flags stay so the content keeps its full-screen layout and does not jump when
        // the bars return.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        listener?.onExitFullscreen()
    }

    fun release() {
        clearListener()
    }
}
