/*
 * Picks the episode that a title's playback prompt refers to and builds the prompt string once, in
 * the constructor, from the title's serials, its lastPlayed episode, its type and its end and
 * display-order flags. In the edited case, where the found serial has episodes and either nothing
 * has been played or the title is ended with a complete last play, a start episode is chosen by
 * display order; otherwise lastPlayed is used as is. Subclasses can change only the wording of the
 * four series and mini-series formatters.
 */
package app.favorite

import app.base.AppStrings
import resource.StringProvider
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Serial
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact.Type

abstract class PlaybackProgressText(titleVal: Title, private val ended: Boolean) {
    /**
     * Initialized before init runs, so findLastSerial reads the constructor argument rather than
     * the title property, which is still unassigned at this point.
     */
    private val lastSerial = findLastSerial(titleVal)
    /**
     * lastEpisode, text and title are vals assigned inside init, so Kotlin requires every branch
     * below to assign each of them exactly once.
     */
    val lastEpisode: Episode

    val text: String

    val title: Title

    init {
        this.title = titleVal
        // Nothing played yet, or an ended title whose last played episode is complete
        val edited = !lastSerial.episodes.isEmpty() && (title.lastPlayed.id.isEmpty() || isEndedAndIncomplete(title))
        if (edited) {
            when (title.type) {
                // In reverse display order the last episode of lastSerial is taken; otherwise an
                // ended title starts from the first episode of its first serial, falling back to
                // the first episode of lastSerial when that serial is missing or has no episodes,
                // as when lastSerial came from extra.
                Type.MINI_SERIALS, Type.SERIALS -> if (title.reverseDisplayOrder) {
                    lastEpisode = lastSerial.episodes.last()
                } else {
                    lastEpisode = if (title.isEnd) {
                        title.serials.firstOrNull()?.episodes?.firstOrNull() ?: lastSerial.episodes.first()
                    } else {
                        lastSerial.episodes.first()
                    }
                }
                else -> lastEpisode = title.serials.firstOrNull()?.episodes?.firstOrNull() ?: lastSerial.episodes.first()
            }
        } else {
            lastEpisode = title.lastPlayed
        }

        if (edited) {
            when (title.type) {
                Type.MINI_SERIALS -> if (title.reverseDisplayOrder) {
                    text = String.format(
                        StringProvider.instance.getString(AppStrings.miniSeriesFirstPlayback),
                        lastEpisode.name
                    )
                } else if (!title.isEnd) {
                    text = String.format(
                        StringProvider.instance.getString(AppStrings.miniSeriesFirstPlayback),
                        lastEpisode.name
                    )
                } else {
                    // An ended title whose first serial is missing or has no episodes gets the
                    // film wording instead of an episode name.
                    text = if (title.serials.isEmpty() || title.serials.first().episodes.isEmpty()) {
                        StringProvider.instance.getString(AppStrings.filmFirstPlayback)
                    } else {
                        String.format(
                            StringProvider.instance.getString(AppStrings.miniSeriesFirstPlayback),
                            lastEpisode.name
                        )
                    }
                }
                Type.SERIALS -> if (title.reverseDisplayOrder) {
                    text = String.format(
                        StringProvider.instance.getString(AppStrings.seriesFirstPlayback),
                        lastSerial.name,
                        lastEpisode.name
                    )
                } else if (!title.isEnd) {
                    text = String.format(
                        StringProvider.instance.getString(AppStrings.seriesFirstPlayback),
                        lastSerial.name,
                        lastEpisode.name
                    )
                } else {
                    // Unlike the branches above, the ended case names the first serial, which is
                    // where lastEpisode was taken from.
                    text = if (title.serials.isEmpty() || title.serials.first().episodes.isEmpty()) {
                        StringProvider.instance.getString(AppStrings.filmFirstPlayback)
                    } else {
                        String.format(
                            StringProvider.instance.getString(AppStrings.seriesFirstPlayback),
                            title.serials.first().name,
                            lastEpisode.name
                        )
                    }
                }
                Type.FILM -> text = StringProvider.instance.getString(AppStrings.filmFirstPlayback)
                else ->
                    text = StringProvider.instance.getString(AppStrings.filmFirstPlayback)
            }
        } else {
            // Worked case: a SERIALS title that has not ended, with a non-empty lastPlayed id that
            // is not complete, gives edited false, so lastEpisode is lastPlayed,
            // hasUnfinishedPlayback is false, and formatSeriesLastTime builds the text.
            when (title.type) {
                Type.MINI_SERIALS -> if (hasUnfinishedPlayback(title)) {
                    text = formatMiniSeriesNotEnd(lastEpisode)
                } else {
                    text = formatMiniSeriesLastTime(lastEpisode)
                }
                Type.SERIALS -> if (hasUnfinishedPlayback(title)) {
                    text = formatSeriesNotEnd(lastEpisode)
                } else {
                    text = formatSeriesLastTime(lastEpisode)
                }
                Type.FILM -> if (hasUnfinishedPlayback(title)) {
                    text = StringProvider.instance.getString(AppStrings.filmFirstPlayback)
                } else {
                    text = StringProvider.instance.getString(AppStrings.filmLastTimePlayback)
                }
                // LIVE titles always get the film first-playback string, whatever their playback
                // state.
                Type.LIVE -> text = StringProvider.instance.getString(AppStrings.filmFirstPlayback)
                else ->
                    text = StringProvider.instance.getString(AppStrings.filmLastTimePlayback)
            }
        }
    }

    /**
     * Checks the first serial for episodes but returns the last serial, trying serials and then
     * extra.serials; when neither has a first serial with episodes it returns an empty Serial,
     * which turns the edited case off.
     */
    private fun findLastSerial(title: Title): Serial {
        if (!title.serials.isEmpty() && !title.serials.first().episodes.isEmpty()) {
            return title.serials.last()
        }

        if (title.extra != null && !title.extra.serials.isEmpty() && !title.extra.serials.first().episodes.isEmpty()) {
            return title.extra.serials.last()
        }

        return Serial()
    }

    /**
     * True only for a title that has not ended and whose last played episode is complete.
     */
    private fun hasUnfinishedPlayback(title: Title): Boolean {
        return !title.isEnd && title.lastPlayed.isComplete
    }

    private fun isEndedAndIncomplete(title: Title): Boolean {
        return title.isEnd && title.lastPlayed.isComplete
    }

    protected open fun formatMiniSeriesNotEnd(targetEpisode: Episode): String {
        return String.format(StringProvider.instance.getString(AppStrings.miniSeriesCompleteNotEndPlayback), targetEpisode.name)
    }

    protected open fun formatMiniSeriesLastTime(targetEpisode: Episode): String {
        return String.format(
            StringProvider.instance.getString(AppStrings.miniSeriesLastTimePlayback), targetEpisode.name
        )
    }

    /**
     * The series formatters take the season name from the episode's own serialName, not from
     * lastSerial.
     */
    protected open fun formatSeriesNotEnd(targetEpisode: Episode): String {
        return String.format(StringProvider.instance.getString(AppStrings.seriesCompleteNotEndPlayback), targetEpisode.serialName, targetEpisode.name)
    }

    protected open fun formatSeriesLastTime(targetEpisode: Episode): String {
        return String.format(
            StringProvider.instance.getString(AppStrings.seriesLastTimePlayback),
            targetEpisode.serialName, targetEpisode.name
        )
    }
}
