package app.pip

import android.os.Bundle

/**
 * Whether this run of the app went through the splash screen; kept in the pages' saved state so a
 * page recreated after the process was killed still knows it.
 */
object AppStartup {

    private const val KEY_STARTED = "app_started"

    var isStarted = false
        private set

    @JvmStatic
    fun start() {
        isStarted = true
    }

    @JvmStatic
    fun saveState(bundle: Bundle) {
        bundle.putBoolean(KEY_STARTED, isStarted)
    }

    @JvmStatic
    fun restoreState(bundle: Bundle?) {
        bundle?.let { isStarted = it.getBoolean(KEY_STARTED, isStarted) }
    }
}
