/*
 * Stores the refresh token and user id in the "AccountSettings" preferences, under keys taken from
 * the enum constant names.
 */
package settings

import android.content.Context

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
            // A missing or null value reads back as an empty string.
            return preferences.getString(AccountKey.REFRESH.name, "") ?: ""
        }

    fun setRefreshToken(status: String?) {
        preferences.edit().putString(AccountKey.REFRESH.name, status).apply()
    }

    fun setUserId(id: String) {
        preferences.edit().putString(AccountKey.USERID.name, id).apply()
    }
}
