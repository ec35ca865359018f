/*
 * Keeps subtitle settings in the "Subtitle" preferences store, opened through the application
 * context: string values under keys the caller chooses, plus a background flag under a fixed key.
 * Missing strings read as null and the flag defaults to false. Writes use apply(), so they are
 * saved to disk asynchronously.
 */
package app.subtitle

import android.content.Context
import settings.PreferencesBase

class SubtitlePreferences(context: Context) :
  PreferencesBase(context.applicationContext, "Subtitle") {
  private val backgroundKey = "Background"

  fun getString(key: String): String? {
    return preferences.getString(key, null)
  }

  fun getBackgroundEnabled(): Boolean {
    return preferences.getBoolean(backgroundKey, false)
  }

  fun putString(key: String, subtitle: String) {
    preferences.edit().putString(key, subtitle).apply()
  }

  fun setBackgroundEnabled(enabled: Boolean) {
    preferences.edit().putBoolean(backgroundKey, enabled).apply()
  }
}
