/*
 * Draws text with a shadow on every side by stacking eight identical centered TextViews in a
 * FrameLayout, each casting the same shadow in a different direction. Text color, size and style,
 * and shadow radius and color, are read once from XML attributes. setText and setTextSize then
 * push the same value into each TextView child so the copies stay aligned. A listener can be told
 * when the view's height changes.
 */
package com.belvodex.kktv.sharelibrary.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.base.Styleable;

public class RoundShadowTextView extends FrameLayout {

    private OnSizeChangedListener sizeChangedListener;

    public RoundShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextViews(context, attrs, 0);
    }

    private void initTextViews(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.ATTRS);

        // i runs from 1 to 8, so eight copies are added, and i also selects each copy's shadow
        // direction below.
        for (int i = 1; i < 9; i++) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(typedArray.getColor(Styleable.TEXT_COLOR, Color.BLACK));
            // The size is taken in pixels and defaults to 0 px when the attribute is missing.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(Styleable.TEXT_SIZE, 0));

            String style = typedArray.getString(Styleable.TEXT_STYLE);
            // A null or empty style keeps the default typeface, while an unrecognised value such
            // as "normal" falls through to NORMAL.
            if (!TextUtils.isEmpty(style)) {
                int typeface;
                switch (style) {
                    case "bold":
                        typeface = Typeface.BOLD;
                        break;
                    case "italic":
                        typeface = Typeface.ITALIC;
                        break;
                    case "bold|italic":
                    case "italic|bold":
                        typeface = Typeface.BOLD_ITALIC;
                        break;
                    default:
                        typeface = Typeface.NORMAL;
                        break;
                }
                textView.setTypeface(null, typeface);
            }

            float dx = 3;
            float dy = 3;
            float radius = typedArray.getFloat(Styleable.SHADOW_RADIUS, 0);
            int color = typedArray.getColor(Styleable.SHADOW_COLOR, Color.BLACK);

            // i % 3 - 1 and i / 3 - 1 map i to a grid offset in steps of 3 px: i=1 gives (0,-3),
            // i=2 (3,-3), i=3 (-3,0), i=4 (0,0), i=5 (3,0), i=6 (-3,3), i=7 (0,3), i=8 (3,3).
            textView.setShadowLayer(radius, (i % 3 - 1) * dx, (i / 3 - 1) * dy, color);

            addView(textView);
        }

        // Recycled only after the loop, because every pass reads from this same TypedArray.
        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only a change in height notifies the listener; a change in width alone is ignored.
        if (h != oldh && sizeChangedListener != null) {
            sizeChangedListener.onChanged();
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    public void setText(CharSequence text) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setText(text);
            }
        }
    }

    /**
     * size is in pixels, the same unit the children were given from XML.
     */
    public void setTextSize(int size) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    public interface OnSizeChangedListener {
        void onChanged();
    }
}
