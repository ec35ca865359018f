package com.belvodex.kktv.ui.store

import android.content.Context
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import settings.PreferencesBase

/**
 * The titles that have a coming-soon reminder set, by id.
 */
class TitleStore(context: Context) : PreferencesBase(context, "TitleStore") {

    fun remove(title: TitleCompact) {
        // The set returned by getStringSet must not be changed in place.
        val ids = HashSet(preferences.getStringSet("ids", setOf<String>())!!)
        ids.remove(title.id)
        preferences.edit().putStringSet("ids", ids).apply()
    }
}
