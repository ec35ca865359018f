package app.base;

import com.belvodex.kktv.R;

public final class BooleanResources {
    /** True on tablets (smallest width 600dp and up). */
    public static final int resId = R.bool.is_tablet;
}
