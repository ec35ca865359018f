/*
 * Holds one process-wide language string in the companion; saveLanguage, callable as a Java
 * static, stores through setLanguage and getLanguage reads it back.
 */
package app.media

open class LanguagePrefs {
    enum class ServiceState {
        DOWN,
        MAINTAIN
    }

    companion object {
        private var language = ""

        fun getLanguage(): String = language

        fun setLanguage(lang: String) {
            language = lang
        }

        @JvmStatic
        fun saveLanguage(language: String) {
            setLanguage(language)
        }
    }
}
