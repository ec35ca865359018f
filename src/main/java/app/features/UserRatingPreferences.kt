/*
 * Records in a preferences file whether the rating prompt was shown and which episode ids were
 * watched offline, using the size of that set as the count.
 */
package app.features

import android.content.Context
import com.belvodex.kktv.sharelibrary.library.model.Episode
import settings.PreferencesBase

class UserRatingPreferences(context: Context) : PreferencesBase(context.applicationContext, "User Rating") {

    val isShown: Boolean
        get() = preferences.getBoolean("shown", false)
    val offlineWatchedCount: Int
        get() = preferences.getStringSet("offlineWatchedSet", setOf<String>())!!.size

    /**
     * Adds the episode id to the offlineWatchedSet string set.
     */
    fun addOfflineWatched(episode: Episode) {
        // Copies into a new set because the set returned by getStringSet must not be modified.
        // Adding an id that is already present leaves the count unchanged.
        val set = HashSet<String>(preferences.getStringSet("offlineWatchedSet", setOf<String>()))
        set.add(episode.id)
        preferences.edit().putStringSet("offlineWatchedSet", set).apply()
    }

    /**
     * Removes the offlineWatchedSet string set.
     */
    fun clearOfflineWatched() {
        preferences.edit().remove("offlineWatchedSet").apply()
    }

    fun markShown() {
        preferences.edit().putBoolean("shown", true).apply()
    }

}
