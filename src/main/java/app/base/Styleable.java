/*
 * Gathers the styleable array and its attribute indices in one place, so a custom view can read
 * them from its obtained TypedArray.
 */
package app.base;

import com.belvodex.kktv.R;

/** RoundShadowTextView's attributes. */
public final class Styleable {
    /**
     * Each index below is a position within this array.
     */
    public static final int[] ATTRS = R.styleable.RoundShadowTextView;
    public static final int TEXT_COLOR = R.styleable.RoundShadowTextView_textColor;
    public static final int TEXT_SIZE = R.styleable.RoundShadowTextView_textSize;
    public static final int TEXT_STYLE = R.styleable.RoundShadowTextView_textStyle;
    public static final int SHADOW_RADIUS = R.styleable.RoundShadowTextView_shadowRadius;
    public static final int SHADOW_COLOR = R.styleable.RoundShadowTextView_shadowColor;
}
