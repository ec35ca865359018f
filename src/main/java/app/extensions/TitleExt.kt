/*
 * Tests whether a title has serials, and whether its extra part's first serial has episodes.
 */
package app.extensions

import com.belvodex.kktv.sharelibrary.library.model.Title

fun Title.hasSerials(): Boolean = this.serials.isNotEmpty()

fun Title.hasExtraEpisodes(): Boolean {
    val extra = this.extra ?: return false
    return if (extra.serials.isNotEmpty()) extra.serials[0].episodes.isNotEmpty() else false
}
