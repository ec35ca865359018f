package app.subtitle

import settings.AppSettings

/**
 * The DRM system in use: 1 Widevine, or 2 PlayReady when the PlayReady setting is on.
 */
class DrmSolver {

    fun getMode(): Int = if (AppSettings.getInstance()!!.playbackPreferences.isPlayReadyEnabled) 2 else 1

    fun solutionType(): Int = getMode()
}
