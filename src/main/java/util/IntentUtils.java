package util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /** True when some installed activity can handle the intent. */
    public static boolean isResolvable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
