/*
 * Drawable ids for the favorite toggle, on when favorited and off otherwise.
 */
package app.base;

import com.belvodex.kktv.R;

public final class AppIcons {
    public static final int FAVORITE_ICON = R.drawable.ico_favorite_on;
    public static final int UNFAVORITE_ICON = R.drawable.ico_favorite_off;
}
