package util;

import android.content.Intent;
import android.os.Parcelable;

public class DateFormatter {

    /** The Parcelable an action put in the intent under its class name, or null. */
    public static <T extends Parcelable> T readExtra(Intent intent, Class<T> cls) {
        if (intent == null) {
            return null;
        }
        return intent.getParcelableExtra(cls.getName());
    }
}
