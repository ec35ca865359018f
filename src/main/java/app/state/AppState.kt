package app.state

import androidx.annotation.RestrictTo

/**
 * The class for important application state.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object AppState {

    private val TAG = AppState::class.java.canonicalName
    private var ready = false

    /**
     * Only sets the flag to true; nothing here resets it.
     */
    @JvmStatic
    fun markReady() {
        ready = true
    }
}
