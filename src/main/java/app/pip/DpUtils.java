package app.pip;

import android.content.Context;

public class DpUtils {

    /** Density-independent pixels to whole pixels, rounded to the nearest. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
