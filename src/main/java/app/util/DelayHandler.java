package app.util;

import android.content.Context;
import android.os.Handler;

/**
 * A Handler on the main looper, for delayed UI work.
 */
public class DelayHandler extends Handler {
    public DelayHandler(Context context) {
        super(context.getMainLooper());
    }
}
