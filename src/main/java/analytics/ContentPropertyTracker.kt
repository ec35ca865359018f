/*
 * Keeps the title and episode an analytics event is about, and turns them into the property map
 * that content events send. Callers set them through the fluent setters, which return the concrete
 * subclass. Subclasses read them back through the protected getters. titleProperties starts from
 * the base tracker's common properties. It then adds either title-level or episode-level fields,
 * depending on whether the stored episode has an id, followed by credits, type and flags taken
 * from the title.
 */
package analytics

import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.media.EpisodeLocator
import java.util.LinkedHashMap

/**
 * T is the subclass itself, as in TitleSavedTracker : ContentPropertyTracker<TitleSavedTracker>,
 * which makes the unchecked casts in the setters hold and lets calls chain into subclass methods.
 */
abstract class ContentPropertyTracker<T : ContentPropertyTracker<T>> : AnalyticsTracker() {

    /**
     * Both start as empty default objects rather than null, so property builders can read them
     * before any setter runs.
     */
    private var currentTitle: Title = Title()
    /**
     * An episode with an empty id counts as no episode, and titleProperties then reports
     * title-level fields instead of episode fields.
     */
    private var currentEpisode: Episode = Episode()

    /**
     * Sets the current title
     */
    @Suppress("UNCHECKED_CAST")
    fun setTitle(title: Title): T {
        // Only the title is replaced; an episode set by an earlier setTitleAndEpisode call stays
        // in place.
        this.currentTitle = title
        return this as T
    }

    /**
     * Sets the current title and episode
     */
    @Suppress("UNCHECKED_CAST")
    fun setTitleAndEpisode(title: Title, episode: Episode?): T {
        this.currentTitle = title
        // A null episode becomes an empty Episode, which clears any earlier episode and sends
        // titleProperties down its title-only branch.
        this.currentEpisode = episode ?: Episode()
        return this as T
    }

    protected val title: Title
        get() = currentTitle

    protected val episode: Episode
        get() = currentEpisode

    private fun titleTypeName(): String {
        return when (title.type) {
            TitleCompact.Type.FILM -> "film"
            TitleCompact.Type.MINI_SERIALS -> "miniseries"
            TitleCompact.Type.SERIALS -> "series"
            TitleCompact.Type.EXTRA -> "extra"
            TitleCompact.Type.LIVE -> "live"
            else -> ""
        }
    }

    protected open fun titleProperties(): LinkedHashMap<String, Any?> {
        val property = super.getCommonProperties()
        property[P_TITLE_ID] = title.id
        property[P_TITLE_NAME_IN_ZH] = title.name
        property[P_TITLE_COUNTRY] = title.country.name

        // With no episode id the event describes the whole title; otherwise episode id, name,
        // year, provider and agent take the place of the title's start year, providers and agents.
        if (episode.id.isEmpty()) {
            // An empty title id means the default Title is still set, so the year is sent as null.
            property[P_TITLE_START_YEAR] = if (title.id.isEmpty()) null else title.releaseYear
            property[P_TITLE_CONTENT_PROVIDER] = extractNames(title.contentProviders)
            property[P_TITLE_AGENT] = extractNames(title.contentAgents)
        } else {
            property[P_EPISODE_ID] = episode.id
            property[P_EPISODE_NAME_IN_ZH] = episode.name
            property[P_EPISODE_START_YEAR] = episode.releaseYear
            property[P_EPISODE_CONTENT_PROVIDER] = episode.contentProvider
            property[P_AGENT] = episode.contentAgent

            val serialEpisode = EpisodeLocator(title, episode)
            // A negative index means the episode was not located in any serial of the title, and
            // the episode count is then left out.
            if (serialEpisode.serialIndex() >= 0) {
                val serial = title.serials[serialEpisode.serialIndex()]
                property[P_SERIES_TOTAL_EPISODES_COUNT] = serial.episodes.size
            }
        }
        property[P_TITLE_DIRECTORS] = extractNames(title.directors)
        property[P_TITLE_WRITERS] = extractNames(title.writers)
        property[P_TITLE_CASTS] = extractNames(title.casts)
        property[P_TITLE_GENRES] = extractNames(title.genres)
        property[P_TITLE_THEMES] = extractNames(title.themes)
        property[P_TITLE_TAGS] = extractNames(title.tags)
        property[P_TITLE_TYPE] = titleTypeName()
        property[P_TITLE_IS_VALIDATED] = if (title.isValid) "true" else "false"
        property[P_TITLE_IS_CHILD_LOCKED] = if (title.hasChildLock) "true" else "false"

        // Simulcast is the inverse of isEnd: an unfinished title with id "123" gives "true", a
        // finished one "false"; with no title id the value is null.
        property[P_TITLE_IN_SIMULCAST] = if (title.id.isEmpty()) {
            null
        } else {
            if (title.isEnd) "false" else "true"
        }

        return property
    }

    companion object {
        // Common Properties
        private const val P_TITLE_COUNTRY = "title from country"
        private const val P_TITLE_DIRECTORS = "title directors"
        private const val P_TITLE_WRITERS = "title writers"
        private const val P_TITLE_CASTS = "title casts"
        private const val P_TITLE_GENRES = "title genres"
        private const val P_TITLE_THEMES = "title themes"
        private const val P_TITLE_CONTENT_PROVIDER = "title content provider"
        private const val P_TITLE_AGENT = "title agency"
        private const val P_TITLE_TAGS = "title tags"
        private const val P_TITLE_TYPE = "title type"
        private const val P_TITLE_IS_VALIDATED = "title is validated"
        private const val P_TITLE_IS_CHILD_LOCKED = "title is child locked"
        private const val P_TITLE_ID = "title id"
        private const val P_TITLE_NAME_IN_ZH = "title name in zh"
        private const val P_TITLE_START_YEAR = "title start year"
        private const val P_TITLE_IN_SIMULCAST = "title in simulcast"

        private const val P_EPISODE_ID = "episode id"
        private const val P_EPISODE_NAME_IN_ZH = "episode name in zh"
        private const val P_EPISODE_START_YEAR = "episode start year"
        private const val P_EPISODE_CONTENT_PROVIDER = "episode content provider"
        private const val P_AGENT = "episode agency"
        private const val P_SERIES_TOTAL_EPISODES_COUNT = "series total episodes count"
    }

}
