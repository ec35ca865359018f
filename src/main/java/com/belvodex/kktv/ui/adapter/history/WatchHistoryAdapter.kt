/*
 * Recycler adapter for the watch history list. It holds its own copy of the titles and a set of
 * selected ids. Each bind chooses the row's tap action. In edit mode a tap toggles the id in the
 * set and tells selectionListener. In view-only mode a tap does nothing. Otherwise the row
 * launches the title with watch-history analytics. removeSelectedItems drops every title whose id
 * is selected, then clears the set.
 */
package com.belvodex.kktv.ui.adapter.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.action.TitleLaunchTarget
import app.analytics2.TitleDetailPageViewedEvent
import app.favorite.PlaybackProgressText
import app.image.ImageLoader
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * One row per watched title with where to resume. A tap opens the title; in edit mode a tap
 * selects the row instead. A view-only list does neither.
 */
class WatchHistoryAdapter(
    titles: ArrayList<Title>,
    private val selectionListener: OnSelectionChangedListener?,
    private val viewOnly: Boolean = false
) : RecyclerView.Adapter<WatchHistoryAdapter.HistoryViewHolder>() {

    interface OnSelectionChangedListener {
        fun onSelectionChanged()
    }

    /**
     * The constructor list is copied, so later changes to the caller's list do not reach the
     * adapter.
     */
    var titles = ArrayList(titles)
        private set
    /**
     * The set is insertion-ordered, so getSelectedIds returns ids in the order they were first
     * selected.
     */
    private val selectedIds = LinkedHashSet<String>()
    private var editMode = false

    fun updateTitles(titles: ArrayList<Title>) {
        // The list is swapped for a copy without notifying the adapter.
        this.titles = ArrayList(titles)
    }

    /**
     * This returns the live list, not a copy, so changing it changes what the adapter shows.
     */
    fun getItems(): ArrayList<Title> = titles

    fun setItems(titles: ArrayList<Title>) = updateTitles(titles)

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun hasSelectedItems(): Boolean = selectedIds.isNotEmpty()

    fun getSelectedIds(): Array<String> = selectedIds.toTypedArray()

    fun clearSelection() {
        selectedIds.clear()
    }

    fun removeSelectedItems() {
        // Matching is by id, so every title sharing a selected id is removed.
        titles.removeAll { it.id in selectedIds }
        selectedIds.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = titles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder =
        HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_watch_history_item, parent, false))

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val title = titles[position]
        val progressText = object : PlaybackProgressText(title, false) {}
        ImageLoader.getInstance().load(ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover),
            R.drawable.img_loading_title, R.drawable.img_loading_title, holder.cover)
        holder.name.text = title.name
        holder.progress.text = progressText.text
        holder.check.visibility = if (editMode) View.VISIBLE else View.GONE
        // Rows are recycled, so the check state is rebuilt from selectedIds on each bind rather
        // than kept in the view.
        holder.check.isChecked = title.id in selectedIds
        holder.itemView.setOnClickListener(
            when {
                editMode -> View.OnClickListener {
                    // remove returns false when the id was absent, so the id is added instead.
                    // Each tap flips membership: absent becomes present, present becomes absent.
                    if (!selectedIds.remove(title.id)) selectedIds.add(title.id)
                    holder.check.isChecked = title.id in selectedIds
                    selectionListener?.onSelectionChanged()
                }
                // Edit mode is checked first, so a view-only list in edit mode still selects.
                // Passing null clears any listener left on a recycled row.
                viewOnly -> null
                else -> TitleLaunchTarget().setTitle(title).setImage(holder.cover)
                    .setSourcePage(TitleDetailPageViewedEvent.SourcePage.WATCH_HISTORY)
                    .setSourceListName(TitleDetailPageViewedEvent.SourceListName.CONTINUE_WATCHING)
            })
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.image_thumbnail)
        val name: TextView = itemView.findViewById(R.id.text_name)
        val progress: TextView = itemView.findViewById(R.id.text_description)
        val check: CheckBox = itemView.findViewById(R.id.check_select)
    }
}
