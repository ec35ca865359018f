/*
 * Builds the episode tab's rows for one season of a title. rebuildItems picks a season, optionally
 * reverses its episodes and hands the rows to setItems, which diffs them against the current list.
 * selectedIndex persists between rebuilds, so a later call with the default seasonIndex keeps the
 * season chosen earlier. notifyEpisodeChanged redraws individual episode rows in place instead of
 * rebuilding the list.
 */
package app.holder

import app.holder.TitleAdapter.Item
import com.belvodex.kktv.App
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

class EpisodeListAdapter(title: Title) : TitleAdapter(title) {

    /**
     * Starts at -1, which the first rebuildItems turns into the last season index.
     */
    var selectedIndex = -1
        private set
    private var ascending = true

    init {
        rebuildItems()
    }

    val isAscending
        get() = ascending

    /**
     * Does nothing unless the offline store has this episode. Otherwise it scans every row and
     * redraws each episode row whose ID matches.
     */
    fun notifyEpisodeChanged(episodeID: String) {
        if (items.size > 0 && App.offline.hasEpisode(episodeID)) {
            items.forEachIndexed { index, item ->
                if (item.type == Item.ViewType.EPISODE) {
                    val episode = item.value as Episode
                    if (episode.id == episodeID) {
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * A seasonIndex of -1 keeps the current season. isAsc is applied on every call, so a caller
     * that wants to keep a descending order must pass false again.
     */
    fun rebuildItems(seasonIndex: Int = -1, isAsc: Boolean = true) {
        if (seasonIndex != -1) {
            selectedIndex = seasonIndex
        }

        ascending = isAsc

        val newItems = ArrayList<Item>()

        // Returns before setItems, so a title with no serials leaves the current rows as they are.
        if (title.serials.isEmpty()) {
            return
        }

        // An unset or out-of-range index falls back to the last season: with 3 serials, both -1
        // and 5 become 2.
        if (selectedIndex < 0 || selectedIndex >= title.serials.size) {
            selectedIndex = title.serials.size - 1
        }
        val episodes = title.serials[selectedIndex].episodes
        if (episodes.isNotEmpty()) {
            // Only the first episode's offlineMode decides whether the offline-limit row leads the
            // list. Live content never gets that row.
            if (!episodes[0].offlineMode && !title.isLiveContent) {
                newItems.add(Item(Item.ViewType.OFFLINE_LIMIT))
            }
        }

        // Working on a copy keeps reverse from reordering the season's own list. Episodes 1, 2, 3
        // then show as 3, 2, 1 when descending.
        val tempEpisodes = ArrayList<Episode>()
        tempEpisodes.addAll(episodes)
        // Reverse order if not ASC
        if (!isAscending) {
            tempEpisodes.reverse()
        }

        // Episode list
        tempEpisodes.forEach { ep ->
            newItems.add(Item(
                type = Item.ViewType.EPISODE,
                value = ep
            ))
        }

        // Add copy right
        if (title.copyRight.isNotEmpty()) {
            newItems.add(Item(
                type = Item.ViewType.COPY_RIGHT,
                value = title.copyRight
            ))
        }

        setItems(newItems)
    }

}
