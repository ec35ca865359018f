/*
 * Builds ad request URIs for playback by appending provider-specific query parameters to a base ad
 * URL. For the one-ad source it adds device, app and title data plus a category from getCategory.
 * For the google source it packs the title's genres, themes, country, id and name into one
 * cust_params value and links the title page. The source name is compared case-insensitively, and
 * any other source yields null.
 */
package app.util

import android.net.Uri
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.player.PlayerViewModel.PlaybackInfo
import java.util.Locale

object PlaybackAdUrlBuilder {
    /**
     * Country wins over genre: a recognized country name returns its code at once; otherwise
     * genres are scanned in order, the first recognized genre name decides, and others is the
     * default.
     */
    private fun getCategory(title: Title): String {
        if (title.country.name.isNotEmpty()) {
            when (title.country.name) {
                "Taiwan" -> return "tw"
                "Japan" -> return "jp"
                "Korea" -> return "kr"
                "Thailand" -> return "th"
                "China" -> return "cn"
                else -> print("")
            }
        }
        if (title.genres.size > 0) {
            for (genre in title.genres) {
                when (genre.name) {
                    "兒童" -> return "kids"
                    "動漫" -> return "anime"
                    "紀錄片" -> return "documentary"
                    "古裝史劇" -> return "history"
                    "浪漫愛情" -> return "romance"
                    "懸疑推理" -> return "mystery"
                    "科幻想像" -> return "scififantasy"
                    "職場社會" -> return "society"
                    "綜藝" -> return "entertainment"
                    else -> print("")
                }
            }
        }
        return "others"
    }

    fun buildAdUrl(
        playback: PlaybackInfo,
        url: String,
        adSource: String,
        appId: String,
        pairHost: String
    ): Uri? {
        val baseUri = Uri.parse(url).buildUpon()
        // An empty URL yields null before any parameters are added.
        if (url.isEmpty()) return null
        var resultUri: Uri? = null

        when (adSource.lowercase(Locale.getDefault())) {
            "one-ad" -> {
                resultUri = baseUri.appendQueryParameter("guid", playback.deviceId)
                    .appendQueryParameter("appbid", "com.google.android.exoplayer2")
                    .appendQueryParameter("appnamea", appId)
                    .appendQueryParameter("title", playback.title.name)
                    .appendQueryParameter("category", getCategory(playback.title))
                    .appendQueryParameter("adid", playback.advertisingId)
                    .appendQueryParameter("optout", if (playback.isLimitAdTracking) "1" else "0")
                    .build()
            }

            "google" -> {
                val builder = StringBuilder()
                for (genre in playback.title.genres) {
                    builder.append(genre.title).append(",")
                }
                // Removes the trailing comma, so genres titled A and B give A,B; with no genres
                // the value stays empty.
                if (builder.isNotEmpty()) builder.delete(builder.length - 1, builder.length)

                val themeBuilder = java.lang.StringBuilder()
                for (genre in playback.title.themes) {
                    themeBuilder.append(genre.name).append(",")
                }
                if (themeBuilder.isNotEmpty()) themeBuilder.delete(themeBuilder.length - 1, themeBuilder.length)

                // appendQueryParameter encodes this whole string, so its ampersands and equals
                // signs travel inside the single cust_params parameter instead of splitting it.
                val custParam =
                    "genres=" + builder + "&theme=" + themeBuilder + "&country=" + playback.title.country.name + "&titleId=" + playback.title.id + "&titleName=" + playback.title.name
                val titleUrl = pairHost + "titles/" + playback.title.id
                resultUri = baseUri
                    .appendQueryParameter("description_url", titleUrl)
                    .appendQueryParameter("cust_params", custParam)
                    .build()
            }
        }
        return resultUri
    }
}
