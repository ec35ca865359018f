/*
 * Maps language tags to localized display strings: a tag is first normalized to a Language
 * constant, then that constant is looked up in the string resources.
 */
package app.util

import android.content.Context
import com.belvodex.kktv.R

object LanguageNameProvider {

    enum class Language(val value: String, private val id: Int) {
        NO_LANG("", 1000),
        ZH_HANT_TW("zh-Hant-TW", 1001),
        ZH_HANT("zh-Hant", 1002),
        ZH("zh", 1003),
        JA("ja", 1004),
        KO("ko", 1005),
        EN("en", 1006),
        TH("th", 1007);

        companion object {
            const val SUBTITLE_SET_ID = 1000
            const val SUBTITLE_SECOND_SET_ID = 1001

            /**
             * All three Chinese tags collapse to ZH, and any tag that matches no constant's value
             * becomes NO_LANG, so unknown tags show the no-language string.
             */
            fun fromTag(lang: String) = when {
                lang == ZH_HANT_TW.value ||
                lang == ZH_HANT.value ||
                lang == ZH.value -> ZH
                else -> values().firstOrNull { v ->
                    lang == v.value
                } ?: NO_LANG
            }
        }
    }

    /**
     * Returns the resource string with its last character removed, so a five-character string
     * yields its first four; an empty string is returned as empty.
     */
    fun getDisplayName(context: Context, lang: String): String {
        val languageString = getLanguageString(context, lang)
        val end = languageString.length
        if (end == 0) return ""

        return languageString.substring(0, end - 1)
    }

    fun getLanguageString(context: Context, lang: String): String = when (Language.fromTag(lang)) {
        Language.NO_LANG -> context.getString(R.string.no_lang)
        Language.ZH -> context.getString(R.string.zh_hant_tw_lang)
        Language.TH -> context.getString(R.string.th_lang)
        Language.JA -> context.getString(R.string.ja_lang)
        Language.KO -> context.getString(R.string.ko_lang)
        Language.EN -> context.getString(R.string.en_lang)
        else -> lang
    }
}
