package app.ui.label

import com.belvodex.kktv.sharelibrary.library.model.Episode

/**
 * The bytes of an episode's download: the size the download manifest gave (or, before it, the
 * largest of the sizes per resolution); 0 when none is known.
 */
class EpisodeSizeCalculator(private val episode: Episode) {

    fun calculate(): Long = episode.sizes.values.maxOrNull() ?: 0L
}
