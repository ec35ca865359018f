/*
 * Keeps one saved version number and compares it for update checks.
 */
package app.features

import android.content.Context
import settings.PreferencesBase

class UpdatePreferences(context: Context) : PreferencesBase(context, "InAppUpdatePreference") {

    /**
     * An unset value reads as 0, so the first call saves the given version and returns true. After
     * that, a stored 5 checked against version 7 gives true, and against version 5 gives false.
     */
    fun isUpdateRequired(version: Int): Boolean {
        val currentVersion = preferences.getInt("version", 0)
        if (currentVersion == 0) {
            saveVersion(version)
        }

        return currentVersion == 0 || currentVersion < version
    }

    fun saveVersion(version: Int) {
        val editor = preferences.edit()
        editor.putInt("version", version)
        editor.apply()
    }
}
