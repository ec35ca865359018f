package settings

import android.content.Context

/**
 * Uses the application context, so this object never holds on to an Activity.
 */
class AccountPreferences(context: Context) : PreferencesBase(
    context.applicationContext,
    "AccountSettings"
) {
    private enum class AccountKey {
        REFRESH,
        USERID
    }

    val refreshToken: String
        get() {
            // A missing or null value yields an empty string.
            return prefs.getString(AccountKey.REFRESH.name, "") ?: ""
        }

    fun setRefreshToken(status: String?) {
        prefs.edit().putString(AccountKey.REFRESH.name, status).apply()
    }

    fun setUserId(id: String) {
        prefs.edit().putString(AccountKey.USERID.name, id).apply()
    }
}
