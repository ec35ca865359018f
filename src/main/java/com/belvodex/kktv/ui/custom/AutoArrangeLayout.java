/*
 * Flow layout that places children left to right and wraps them onto a new row when the next one
 * would not fit the measured width, stopping after maxLine rows. onMeasure and onLayout apply the
 * same wrap rule, so the row count used for the height matches where children are placed. After
 * every measure pass, the registered ArrangeListener is notified.
 */
package com.belvodex.kktv.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import listener.ListenerHolder;

public class AutoArrangeLayout extends ViewGroup {
    private int maxLine = Integer.MAX_VALUE;
    private boolean maxLineExceeded = false;

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    private ListenerHolder<ArrangeListener> arrangeListeners = new ListenerHolder<>();

    public AutoArrangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int line = 1;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // The wrap test reserves spacing on both sides. With width 300, spacing 10 and 100 px
            // children, the first two fit (120 and 230 are at most 300) and the third (340) starts
            // row 2. Children past maxLine are not laid out.
            if (x + horizontalSpacing * 2 + child.getMeasuredWidth() > getMeasuredWidth()) {
                line += 1;
                if (line > maxLine) {
                    break;
                } else {
                    x = 0;
                }
            }
            // The row offset uses the current child's own height, so rows line up only when all
            // children share one height.
            int y = (line - 1) * (verticalSpacing + child.getMeasuredHeight());
            child.layout(x + horizontalSpacing, y,
                    x + horizontalSpacing + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;

        int x = 0, line = 1;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // When the next row would pass maxLine, the loop stops here and the remaining children
            // are not measured.
            if (x + horizontalSpacing * 2 + child.getMeasuredWidth() > width) {
                if (line + 1 > maxLine) {
                    maxLineExceeded = true;
                    break;
                } else {
                    line += 1;
                    x = 0;
                }
            }
            x += child.getMeasuredWidth() + horizontalSpacing;
        }
        // Assumes every row is as tall as the first child; with no children the height is 0.
        height = getChildCount() > 0
                ? line * getChildAt(0).getMeasuredHeight() + (line - 1) * verticalSpacing
                : 0;

        setMeasuredDimension(width, height);

        if (arrangeListeners.hasValue()) {
            arrangeListeners.getValue().onArranged();
        }
    }

    public void setListener(ArrangeListener listener) {
        arrangeListeners.setValue(listener);
    }

    public interface ArrangeListener {
        void onArranged();
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }
}
