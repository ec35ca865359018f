/*
 * Keeps the player's screen brightness, applies it to a Window and saves user changes in
 * AppSettings. applyBrightness loads the saved value once, defaulting to 0.3, and applies it on
 * every call. adjustBrightness shifts the window's current brightness by delta/1000, clamps the
 * result, then applies and saves it.
 */
package app.learning

import android.view.Window
import settings.AppSettings
import kotlin.math.max
import kotlin.math.min

class ScreenBrightnessController {

  private var brightnessApplied = false
  private val defaultBrightness = 0.3f
  var brightness = 0.01f
      private set

  fun adjustBrightness(window: Window, delta: Double) {
    val layoutParams = window.attributes

    // For example, 0.5 with a delta of 200 gives 0.7, and with a delta of -600 it clamps to 0.01.
    brightness = max(0.01f, min(1f, layoutParams.screenBrightness + (delta / 1000f).toFloat()))
    layoutParams.screenBrightness = brightness
    window.attributes = layoutParams

    val appSettings = AppSettings.getInstance()
    appSettings?.playbackPreferences?.setPlayerBrightness(brightness)
  }

  fun applyBrightness(window: Window) {
    if (!brightnessApplied) {
      brightnessApplied = true
      brightness = AppSettings.getInstance()!!
        .playbackPreferences!!
        .getPlayerBrightness(defaultBrightness)
    }

    val lp = window.attributes
    lp.screenBrightness = brightness
    window.attributes = lp
  }
}
