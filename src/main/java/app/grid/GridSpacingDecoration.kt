/*
 * Sets grid item offsets by view type, using the same ItemType hash codes that TitleListAdapter
 * returns. Content cells get half the spacing on each side, edgeSpacing below, and topSpacing in
 * their first row only when content starts at position 0. Other views get only the left half, and
 * their bottom spacing depends on which kind of adapter is attached.
 */
package app.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.grid.TitleListAdapter.ItemType
import com.cooltechworks.views.shimmer.ShimmerAdapter

class GridSpacingDecoration(
    private val spacing: Int,
    private val edgeSpacing: Int,
    private val topSpacing: Int
) : RecyclerView.ItemDecoration() {
    /**
     * Stays -1 until a content view is first offset, then keeps that position for later calls.
     */
    private var firstContentPosition = -1

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The base call zeroes outRect, so any side not assigned below stays 0.
        super.getItemOffsets(outRect, view, parent, state)

        if (parent.layoutManager is GridLayoutManager) {
            val position = parent.getChildAdapterPosition(view)
            if (position < 0) {
                return
            }

            val layoutManager = parent.layoutManager as GridLayoutManager
            val spanCount = layoutManager.spanCount

            val viewType = parent.adapter!!.getItemViewType(position)

            if (viewType == ItemType.CONTENT.hashCode()) {
                if (firstContentPosition < 0) {
                    firstContentPosition = position
                }

                outRect.right = spacing / 2

                // With spanCount 3 and firstContentPosition 0, positions 0–2 fall in row 0 and get
                // topSpacing, while position 3 falls in row 1. If content starts after a header,
                // no cell gets topSpacing.
                if ((position - firstContentPosition) / spanCount == 0
                    && firstContentPosition <= 0
                ) {
                    outRect.top = topSpacing
                } else {
                    outRect.top = 0
                }
            }

            outRect.left = spacing / 2

            // Under the shimmer placeholder every view gets bottom spacing. Otherwise only content and
            // the loading footer do.
            outRect.bottom =
                if (parent.adapter is ShimmerAdapter) {
                    edgeSpacing
                } else {
                    if (viewType == ItemType.LOADING.hashCode() ||
                        viewType == ItemType.CONTENT.hashCode()) {
                        edgeSpacing
                    } else {
                        0
                    }
                }
        }
    }
}
