/*
 * Adds offsets around RecyclerView items laid out by a LinearLayoutManager. The first item gets
 * edgeSpacing on its leading side, every item but the last gets spacing on its trailing side, and
 * the last item gets edgeSpacing on its trailing side. getItemOffsets applies these three rules in
 * turn to one Rect. With any other layout manager, none of the rules sets an offset.
 */
package ui.decor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int edgeSpacing;
    private int spacing;

    public SpacingItemDecoration(int edgeSpacing, int spacing) {
        this.edgeSpacing = edgeSpacing;
        this.spacing = spacing;
    }

    private boolean isFirstItem(View view, RecyclerView recyclerView) {
        return recyclerView.getChildAdapterPosition(view) == 0;
    }

    private boolean isLastItem(View view, RecyclerView recyclerView) {
        // Needs an attached adapter, because the item count is read from it.
        return recyclerView.getChildAdapterPosition(view) == recyclerView.getAdapter().getItemCount() - 1;
    }

    private void applyItemSpacing(Rect outRect, View view, RecyclerView recyclerView) {
        if (isLastItem(view, recyclerView) || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        // Horizontal lists put the gap on the right; any other orientation puts it on the bottom.
        switch (orientation) {
            case RecyclerView.HORIZONTAL:
                outRect.right = spacing;
                break;
            case RecyclerView.VERTICAL:
            default:
                outRect.bottom = spacing;
                break;
        }
    }

    private void applyLastItemEdge(Rect outRect, View view, RecyclerView recyclerView) {
        if (!isLastItem(view, recyclerView) || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        switch (orientation) {
            case RecyclerView.HORIZONTAL:
                outRect.right = edgeSpacing;
                break;
            case RecyclerView.VERTICAL:
            default:
                outRect.bottom = edgeSpacing;
                break;
        }
    }

    private void applyFirstItemEdge(Rect outRect, View view, RecyclerView recyclerView) {
        if (!isFirstItem(view, recyclerView) || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        switch (orientation) {
            case RecyclerView.HORIZONTAL:
                outRect.left = edgeSpacing;
                break;
            case RecyclerView.VERTICAL:
            default:
                outRect.top = edgeSpacing;
                break;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The spacing step and the last-edge step exclude each other, so one item never receives
        // both. A one-item list gets edgeSpacing on both its leading and trailing sides. E.g. a
        // vertical list of 3 items with edge 16 and spacing 8: item 0 gets top 16 and bottom 8,
        // item 1 gets bottom 8, and item 2 gets bottom 16.
        applyFirstItemEdge(outRect, view, parent);
        applyItemSpacing(outRect, view, parent);
        applyLastItemEdge(outRect, view, parent);
    }
}
