/*
 * Supplies a LinearLayoutManager whose smoothScrollToPosition uses an inner LinearSmoothScroller
 * that snaps the target item to the start edge, so the requested position ends up at the top or
 * left of the list. The inner scroller gets its direction by asking the outer manager for the
 * scroll vector toward the target.
 */
package com.belvodex.kktv.sharelibrary.ui.custom;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    protected LinearLayoutManagerWithSmoothScroller() {
        super(null);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built per call and handed to startSmoothScroll, which stops any scroll
        // already running.
        RecyclerView.SmoothScroller smoothScroller = new PositionSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class PositionSmoothScroller extends LinearSmoothScroller {
        public PositionSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * SNAP_TO_START on both axes lines the target child's start edge up with the list's start,
         * whichever side it scrolls in from.
         */
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }
}
