/*
 * Remembers subtitle language choices in the subtitle preferences. The key is the first track
 * whose value is ja, ko or en, and it gets a second_ prefix for the non-primary slot.
 * chooseLanguage reads back what saveSelectedLanguage wrote under that same key, while isEnabled
 * and setSubtitleEnabled handle the background flag.
 */
package app.media

import app.model2.Tags
import settings.AppSettings

internal class SubtitleLanguageHelper {
    private val preferredLangs = arrayListOf("ja", "ko", "en")
    private val secondaryPrefix = "second_"

    /**
     * Returns the first track value, in list order, found in preferredLangs, or an empty string
     * when none matches or the list is empty.
     */
    private fun findPreferredLanguage(subtitles: ArrayList<Tags>): String {
        for (sub in subtitles) {
            if (preferredLangs.any { it == sub.value }) {
                return sub.value!!
            }
        }
        return ""
    }

    fun chooseLanguage(
        subtitles: ArrayList<Tags>,
        defaultLang: String,
        isPrimary: Boolean
    ): String {
        val preferredLang = findPreferredLanguage(subtitles)
        // The default stands unless a preferred track exists and a saved string is found; e.g.
        // tracks [fr, ko, en] with isPrimary false look up second_ko.
        var language = defaultLang
        if (preferredLang.isNotEmpty()) {
            val instance = AppSettings.getInstance()
            if (instance != null) {
                val subtitlePreferences = instance.subtitlePreferences
                if (subtitlePreferences != null) {
                    val saved = subtitlePreferences.getString(
                        if (!isPrimary) secondaryPrefix + preferredLang else preferredLang
                    )
                    if (saved != null) {
                        language = saved
                    }
                }
            }
        }
        return language
    }

    fun isEnabled(): Boolean {
        val subtitlePreferences = AppSettings.getInstance()?.subtitlePreferences
        return subtitlePreferences?.getBackgroundEnabled() == true
    }

    fun saveSelectedLanguage(subtitles: ArrayList<Tags>, selectedLang: String, isPrimary: Boolean) {
        val preferredLang = findPreferredLanguage(subtitles)
        if (preferredLang.isEmpty()) return
        AppSettings.getInstance()?.subtitlePreferences?.putString(
            if (!isPrimary) secondaryPrefix + preferredLang else preferredLang,
            selectedLang
        )
    }

    fun setSubtitleEnabled(enabled: Boolean) {
        AppSettings.getInstance()?.subtitlePreferences?.setBackgroundEnabled(enabled)
    }
}
