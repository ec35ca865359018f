/*
 * Keeps a private preferences file that records past sign-ins. recordLogin reads the user and
 * login provider from the shared account session and writes several flags, while hasHistory and
 * hasBeenLoggedOutManually expose two of them. Writes use apply, so they reach disk
 * asynchronously.
 */
package app.features

import account.AccountSession
import android.content.Context
import android.content.SharedPreferences
import com.belvodex.kktv.sharelibrary.library.model.User

class LoginHistoryStore(context: Context) {
    /**
     * Keeps the application context rather than a possibly short-lived Context from the caller.
     */
    private val context = context.applicationContext
    private val preferences: SharedPreferences =
        this.context.getSharedPreferences("login_history", Context.MODE_PRIVATE)

    private fun setHasBeenLoggedInAsPrime(value: Boolean) {
        preferences.edit().putBoolean(KEY_HAS_BEEN_LOGGED_IN_AS_PRIME, value).apply()
    }

    private fun setLastLoginProvider(value: String) {
        preferences.edit().putString(KEY_LAST_LOGIN_PROVIDER, value).apply()
    }

    var hasBeenLoggedOutManually: Boolean
        get() = preferences.getBoolean(KEY_HAS_BEEN_LOGGED_OUT_MANUALLY, false)
        set(value) {
            preferences.edit().putBoolean(KEY_HAS_BEEN_LOGGED_OUT_MANUALLY, value).apply()
        }

    val hasHistory: Boolean
        get() = preferences.getBoolean(KEY_HAS_HISTORY, false)

    /**
     * Call after a sign-in. It marks history, clears the manual logout flag and stores the
     * provider name, falling back to UNKNOWN's name when the session has none. It sets the prime
     * flag only for a prime user and never resets it.
     */
    fun recordLogin() {
        preferences.edit().putBoolean(KEY_HAS_HISTORY, true).apply()
        hasBeenLoggedOutManually = false

        if (AccountSession.sharedInstance.user?.type == User.Type.PRIME) {
            setHasBeenLoggedInAsPrime(true)
        }

        setLastLoginProvider(
            AccountSession.sharedInstance.loginProvider?.name
                ?: AccountSession.LoginProvider.UNKNOWN.name
        )
    }

    companion object {
        private const val KEY_HAS_BEEN_LOGGED_IN_AS_PRIME = "has_been_logged_in_as_prime"
        private const val KEY_LAST_LOGIN_PROVIDER = "last_login_provider"
        private const val KEY_HAS_BEEN_LOGGED_OUT_MANUALLY = "has_been_logged_out_manually"
        private const val KEY_HAS_HISTORY = "has_history"
    }
}
