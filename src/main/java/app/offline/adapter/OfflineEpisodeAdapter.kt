/*
 * Builds a flat list of RecyclerView rows from the offline episode store. Consecutive episodes of
 * the same title and serial are grouped under a HEADER row, each group ends with a MORE row, and
 * an optional TIP row comes first. items holds each row's type, episodeIndexes maps EPISODE rows
 * to store indexes, and collapsed keeps one flag per row, aligned with items. Whenever
 * notifyDataSetChanged fires, the observer registered in init calls buildItems to rebuild the
 * first two lists. Header clicks flip the collapsed flags of their group, and one SelectHelper is
 * shared with every episode holder.
 */
package app.offline.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media.EpisodeLocator
import app.ui.SelectHelper
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Serial
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import settings.AppSettings
import tip.TipViewHolder

class OfflineEpisodeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    SelectHelper.Listener {

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    enum class ViewType {
        HEADER, EPISODE, TIP, MORE
    }

    private val items = ArrayList<ViewType>()
    // The offline episode index of each EPISODE row, in row order (episodes without a row are skipped).
    private val episodeIndexes = ArrayList<Int>()
    /**
     * Passed to every holder on bind; changing it through setExpanded rebinds all rows.
     */
    private var expanded = false
    /**
     * One flag per row, kept parallel to items; notifyTipRemove removes entries in step with
     * items.
     */
    private val collapsed = ArrayList<Boolean>()
    private val selectHelper = SelectHelper<Episode>()

    // Maps an adapter position to the episode of the last EPISODE row at or before it.
    private fun getEpisode(position: Int): Episode {
        // Counts EPISODE rows up to position and uses that count minus one; for rows [TIP, HEADER,
        // EPISODE, EPISODE, MORE], position 4 counts two and reads episodeIndexes[1]. Callers pass
        // only EPISODE positions, MORE positions and the position after a HEADER, and buildItems
        // always puts an EPISODE at or before each of these.
        var row = -1
        for (i in 0..position) {
            if (items[i] == ViewType.EPISODE) {
                row++
            }
        }
        return App.offline.getEpisodeAt(episodeIndexes[row])
    }

    override fun getSelectedIds(): java.util.ArrayList<String> {
        return selectHelper.selects
    }

    override fun getSelectCount(): Int {
        return selectHelper.count()
    }

    fun clearSelects() {
        selectHelper.clear()
    }

    init {
        buildItems()
        // A notifyDataSetChanged, including the one from setExpanded, makes this observer rebuild
        // the row list; item-level notifications do not.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                buildItems()
            }

        })
    }

    override fun getItemCount(): Int = items.size

    /**
     * The enum hashCode serves as the view type, and onCreateViewHolder compares against the same
     * values.
     */
    override fun getItemViewType(position: Int): Int = items[position].hashCode()

    fun notifyEpisodeChanged(episodeID: String) {
        // Does nothing if the episode is no longer in offline storage; otherwise every EPISODE row
        // with that id is rebound, and each lookup rescans the rows from the start.
        if (items.size > 0) {
            if (App.offline.hasEpisode(episodeID)) {
                for ((index, item) in items.withIndex()) {
                    if (item == ViewType.EPISODE) {
                        if (getEpisode(index).id == episodeID) {
                            notifyItemChanged(index)
                        }
                    }
                }
            }
        }
    }

    fun setExpanded(expand: Boolean) {
        if (expand != expanded) {
            expanded = expand
            notifyDataSetChanged()
        }
    }


    private fun buildItems() {
        items.clear()
        episodeIndexes.clear()

        val settings = AppSettings.getInstance()!!
        // The tip row appears only while the offline-new setting is on and at least one offline
        // episode exists; binding the TIP row clears that setting.
        if (settings.themeSettings.isOfflineNew() && App.offline.count > 0) {
            items.add(ViewType.TIP)
        }

        var title: TitleCompact = Title()
        var serial: Serial = Serial()
        for (i in 0 until App.offline.count) {
            val ep = App.offline.getEpisodeAt(i)
            val parent = App.offline.getTitle(ep.id)
            val locator = EpisodeLocator(parent, ep)
            // Episodes without a serial index get no row and no entry in episodeIndexes, which
            // keeps that list aligned with EPISODE rows only.
            if (locator.serialIndex == -1) {
                continue
            }
            val dp = parent.serials[locator.serialIndex]
            // A new group starts whenever the title or serial differs from the previous episode's,
            // so episodes of one serial that are not adjacent in storage form separate groups.
            if (parent.id != title.id || dp.id != serial.id) {
                if (title.id.isNotEmpty()) {
                    items.add(ViewType.MORE)
                }

                items.add(ViewType.HEADER)
                title = parent
                serial = dp
            }
            items.add(ViewType.EPISODE)
            episodeIndexes.add(i)
        }
        // Closes the last group; with no episode rows there are no groups and no MORE row.
        if (episodeIndexes.isNotEmpty()) {
            items.add(ViewType.MORE)
        }

        // Flags reset to false only when the row count changes; if the count is unchanged, the old
        // flags stay at their positions.
        if (items.size != collapsed.size) {
            collapsed.clear()
            for (item in items.indices) {
                collapsed.add(false)
            }
        }
    }

    private fun notifyTipRemove() {
        // Removes the TIP row from items and collapsed together so the two lists stay aligned;
        // episodeIndexes needs no change because TIP is not an EPISODE row.
        for ((idx, item) in items.withIndex()) {
            if (item == ViewType.TIP) {
                items.removeAt(idx)
                collapsed.removeAt(idx)
                notifyItemRemoved(idx)
                break
            }
        }
    }

    fun addSelection(select: SelectHelper.Select) {
        selectHelper.add(select)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EpisodeViewHolder) {
            holder.bind(expanded, collapsed[position], getEpisode(position))

        } else if (holder is HeaderViewHolder) {
            val collapsedChild = collapsed[position]
            // A header is followed by the first episode of its group
            holder.bind(expanded, collapsedChild, getEpisode(position + 1)) {
                val pos = holder.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@bind
                collapsed[pos] = !collapsed[pos]
                val end = items.size
                // Flips each row up to the next HEADER, including the group's MORE row, and
                // rebinds it; rows flip instead of copying the header's state, so they follow the
                // header only if they started equal.
                for (j in pos + 1 until end) {
                    if (items[j] == ViewType.HEADER) {
                        break
                    }
                    collapsed[j] = !collapsed[j]
                    notifyItemChanged(j)
                }
                holder.updateCollapsed(collapsed[pos])
            }
        } else if (holder is TipViewHolder) {
            val view = holder.itemView
            // The Runnable turns off the offline-new setting, and notifyTipRemove drops the row
            // from the list.
            holder.bind(
                view.context,
                Runnable { AppSettings.getInstance()!!.themeSettings.clearOfflineNew() },
                "",
                holder.itemView.context.getString(R.string.offline_tip),
                "",
                "",
                ::notifyTipRemove
            )

        } else if (holder is MoreViewHolder) {
            // A MORE row binds with the last episode of its group, which is the EPISODE row just
            // before it.
            holder.bind(expanded, collapsed[position], getEpisode(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.context
        if (viewType == ViewType.EPISODE.hashCode()) {
            return EpisodeViewHolder(
                    view,
                selectHelper,
                    this,
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_offline_episode,
                        parent,
                        false
                    )
            )
        } else if (viewType == ViewType.HEADER.hashCode()) {
            return HeaderViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_offline_header,
                        parent,
                        false
                    )
            )
        } else if (viewType == ViewType.TIP.hashCode()) {
            return TipViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_tip, parent, false)
            )
        } else if (viewType == ViewType.MORE.hashCode()) {
            return MoreViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.view_offline_more,
                        parent,
                        false
                    )
            )
        }
        // An unknown view type gets a bare View holder, which onBindViewHolder leaves untouched.
        return EmptyViewHolder(View(view))
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // A TipViewHolder gets its own recycle call instead of the default handling.
        if (holder is TipViewHolder) {
            (holder as TipViewHolder).recycle()
        } else {
            super.onViewRecycled(holder)
        }
    }
}
