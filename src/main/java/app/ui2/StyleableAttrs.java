package app.ui2;

import com.belvodex.kktv.R;

public final class StyleableAttrs {
    /** NeedLoginView reads these by index: 0 button text, 1 description, 2 icon. */
    public static final int[] needLoginView = R.styleable.NeedLoginView;
}
