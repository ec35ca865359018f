/*
 * Shows a grid of at most two rows of related titles. The column count comes from an integer
 * resource. The constructor sets horizontal padding and adds a spacing decoration once. bind()
 * builds a new GridLayoutManager and RelatedTitlesAdapter only when there is no adapter yet or the
 * column count has changed.
 */
package app.holder

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.title.RelatedTitlesAdapter
import app.ui.BaseViewHolder
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Title
import resource.StringProvider
import kotlin.math.min

class RelatedTitlesViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val recyclerView: RecyclerView
    /**
     * Holds the column count of the last build, and bind compares against it. It starts as the
     * resource value, so the first bind proceeds only because no adapter is set yet.
     */
    private var columnCount = StringProvider.getInstance().getInteger(R.dimen.related_title_columns)

    init {
        recyclerView = itemView.findViewById(R.id.recycler_view) as RecyclerView

        var splitSize =
            itemView.context.resources.getDimensionPixelSize(R.dimen.grid_list_split_size)
        var verticalSpacing =
            itemView.context.resources.getDimensionPixelSize(R.dimen.space_item_group_row)
        var spaceCollectionHeader =
            itemView.context.resources.getDimensionPixelSize(R.dimen.space_collection_header)
        var paddingHorizontal =
            itemView.context.resources.getDimensionPixelSize(R.dimen.overall_padding_horizontal)
        // The decoration adds half the split to each item's left and right, so the outer edge
        // still totals the overall padding. Example: padding 16 and split 8 give 12 padding plus 4
        // offset.
        paddingHorizontal -= splitSize / 2

        recyclerView.setPadding(
            paddingHorizontal, recyclerView.paddingTop,
            paddingHorizontal, recyclerView.paddingBottom
        )

        recyclerView.addItemDecoration(
            RelatedTitlesSpacingDecoration(
                splitSize,
                spaceCollectionHeader,
                verticalSpacing
            )
        )
    }

    override fun bind() {}

    fun bind(title: Title) {
        var columnCount = StringProvider.getInstance().getInteger(R.dimen.related_title_columns)
        // A later call with another title but the same column count keeps the existing adapter and
        // its titles.
        if (recyclerView.adapter != null && columnCount == this.columnCount) {
            return
        }

        this.columnCount = columnCount

        val titles = ArrayList<Title>()
        // Example: 3 columns and 10 related titles take the first 6; 4 related titles take all 4.
        val freeCount = min(title.relatedTitles.size, columnCount * 2)
        for (i in 0..<freeCount) {
            titles.add(title.relatedTitles[i])
        }
        val adapter = RelatedTitlesAdapter(title, titles)

        val layoutManager = GridLayoutManager(itemView.context, columnCount)
        recyclerView.layoutManager = layoutManager
        recyclerView.setAdapter(adapter)
    }

    internal class RelatedTitlesSpacingDecoration(
        private val splitSize: Int,
        private val spaceCollectionHeader: Int,
        private val spaceItemGroupRow: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * Every item gets half the split on both sides and the row spacing below. Only positions
         * in the first row, whose position divided by the span count is 0, get the header space on
         * top. With span 3, that is positions 0 to 2. Views without an adapter position keep only
         * the super offsets.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            if (parent.getLayoutManager() is GridLayoutManager) {
                val position = parent.getChildAdapterPosition(view)
                if (position < 0) {
                    return
                }

                var isFirstRow = false
                val lm = parent.getLayoutManager() as GridLayoutManager
                val spanCount = lm.spanCount
                if (position / spanCount == 0) {
                    isFirstRow = true
                }

                outRect.right = splitSize / 2
                outRect.top = if (isFirstRow) spaceCollectionHeader else 0
                outRect.left = splitSize / 2
                outRect.bottom = spaceItemGroupRow
            }
        }
    }
}
