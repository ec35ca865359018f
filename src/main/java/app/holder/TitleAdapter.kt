/*
 * Base RecyclerView adapter for the title page lists. Subclasses build a list of typed Item rows
 * and pass it to setItems, which swaps the list and lets DiffUtil send the change notifications. A
 * row's ViewType ordinal is its view type: onCreateViewHolder picks the holder and layout for that
 * type, and onBindViewHolder casts the row's value to what that holder expects. When a holder is
 * recycled, BaseViewHolder's no-argument bind is called so the holder can drop images or
 * listeners.
 */
package app.holder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.CollectionViewedEvent.CollectionType
import app.header.SectionHeaderViewHolder
import app.ui.BaseViewHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Collection
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.OST
import com.belvodex.kktv.sharelibrary.library.model.Title

open class TitleAdapter(
    val title: Title
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * In the subclasses shown, this list is read directly but replaced only through setItems,
     * which keeps it in step with the notifications.
     */
    protected val items = ArrayList<Item>()

    class Item(
        val type: ViewType,
        val value: Any? = null,
        val credit: CollectionType? = null
    ) {
        // Ordinals double as RecyclerView view types, so each constant must map to the matching
        // holder in both when blocks.
        enum class ViewType {
            SECTION_HEADER,
            EPISODE,
            PARAGRAPH,
            META_COLLECTION,
            TRAILER,
            RELATED_OST,
            TITLE_COVER_GROUP,
            OFFLINE_LIMIT,
            COPY_RIGHT
        }
    }

    /**
     * Compares a snapshot of the old rows with the adapter's live list, which already holds the
     * new rows while the diff runs.
     */
    private class TitleDiffCallback(
        val oldItems: ArrayList<Item>,
        private val adapter: TitleAdapter
    ) : DiffUtil.Callback() {

        /**
         * Rows match by type alone, so any two headers count as the same item. Only their contents
         * then decide whether a change is sent.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldItems[oldItemPosition].type == adapter.items[newItemPosition].type
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return adapter.items.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Compares values with equals. For two headers reading "Cast" and "Director" the
            // result is false, so that row receives a change notification.
            return oldItems[oldItemPosition].value == adapter.items[newItemPosition].value
        }

    }

    open fun setItems(newItems: ArrayList<Item>) {
        // The old rows are copied before items is cleared, because the diff callback needs both
        // lists.
        val old = ArrayList<Item>()
        old.addAll(items)
        items.clear()
        items.addAll(newItems)
        // calculateDiff runs on the calling thread. dispatchUpdatesTo then sends the insert,
        // remove, move and change notifications for the computed difference.
        DiffUtil.calculateDiff(TitleDiffCallback(old, this)).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = items[position].type
        val value = items[position].value
        val credit = items[position].credit
        when (type) {
            Item.ViewType.SECTION_HEADER -> (holder as SectionHeaderViewHolder).bind(value as String, null)
            Item.ViewType.EPISODE -> (holder as EpisodeViewHolder).bind(title, value as Episode)
            Item.ViewType.PARAGRAPH -> (holder as ContentViewHolder).setContent(value as CharSequence)
            Item.ViewType.RELATED_OST -> (holder as OstViewHolder).bind(value as OST)
            Item.ViewType.TITLE_COVER_GROUP -> (holder as RelatedTitlesViewHolder).bind(value as Title)
            // This unchecked cast relies on META_COLLECTION values being lists of Collection, as
            // MetadataAdapter builds them.
            Item.ViewType.META_COLLECTION -> (holder as CollectionTagsViewHolder).bindTags(value as ArrayList<out Collection>, credit)
            Item.ViewType.TRAILER -> (holder as TrailerGroupHolder).bindTrailers(value as Title)
            Item.ViewType.COPY_RIGHT -> (holder as CopyrightViewHolder).setCopyright(value as String)
            // The offline-limit row has a fixed layout and nothing to bind.
            Item.ViewType.OFFLINE_LIMIT -> Unit
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType comes from getItemViewType, so it indexes a valid ordinal here.
        return when (Item.ViewType.values()[viewType]) {
            Item.ViewType.SECTION_HEADER ->
                SectionHeaderViewHolder(inflater.inflate(R.layout.view_title_section_header, parent, false))
            Item.ViewType.EPISODE ->
                EpisodeViewHolder(inflater.inflate(R.layout.view_title_episode, parent, false))
            Item.ViewType.PARAGRAPH ->
                ContentViewHolder(inflater.inflate(R.layout.view_title_paragraph, parent, false))
            Item.ViewType.RELATED_OST ->
                OstViewHolder(inflater.inflate(R.layout.view_title_related_ost, parent, false))
            Item.ViewType.TITLE_COVER_GROUP ->
                RelatedTitlesViewHolder(inflater.inflate(R.layout.view_title_related_titles, parent, false))
            Item.ViewType.META_COLLECTION ->
                CollectionTagsViewHolder(inflater.inflate(R.layout.view_title_meta_collection, parent, false))
            Item.ViewType.TRAILER ->
                TrailerGroupHolder(inflater.inflate(R.layout.view_title_trailers, parent, false))
            Item.ViewType.OFFLINE_LIMIT ->
                OfflineLimitViewHolder(inflater.inflate(R.layout.view_offline_copyright_limit, parent, false))
            Item.ViewType.COPY_RIGHT ->
                CopyrightViewHolder(inflater.inflate(R.layout.view_title_copyright, parent, false))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only BaseViewHolder subclasses are reset. Their no-argument bind acts as the reset hook,
        // for example clearing an image load or tab listeners.
        if (holder is BaseViewHolder) {
            holder.bind()
        }
    }

}
