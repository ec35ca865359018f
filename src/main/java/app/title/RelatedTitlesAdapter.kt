/*
 * Feeds a RecyclerView with titles related to a source title, capped in number, and binds each one
 * through a TitleItemHolder that also receives the source title. View types come from each item's
 * runtime class, so only items that are exactly Title get a real holder; anything else gets an
 * empty placeholder view.
 */
package app.title

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.analytics2.TitleDetailPageViewedEvent
import app.grid.TitleItemHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import resource.StringProvider
import java.util.ArrayList

class RelatedTitlesAdapter(
    private var sourceTitle: Title,
    private var items: ArrayList<Title>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // Shows at most twice the count_collection resource value: with 15 related titles and a
        // value of 4, eight items are shown.
        return Math.min(items.size, StringProvider.getInstance().getInt(R.dimen.count_collection) * 2)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].javaClass.hashCode()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleItemHolder) {
            holder.bindTitle(sourceTitle, items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Compares against the hash from getItemViewType; an item whose class is a subclass of
        // Title hashes differently and falls to the empty holder.
        return if (viewType == Title::class.java.hashCode()) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_title_preview, parent, false)

            TitleItemHolder(
                view,
                TitleDetailPageViewedEvent.SourcePage.TITLE_DETAIL,
                TitleDetailPageViewedEvent.SourceListName.RELATED_TITLE
            )
        } else {
            EmptyViewHolder(View(parent.context))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only TitleItemHolder has an image to cancel, so cancelImage runs before that holder is
        // reused for another position.
        if (holder is TitleItemHolder) {
            holder.cancelImage()
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
