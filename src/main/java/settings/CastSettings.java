package settings;

import android.content.Context;

/**
 * The Cast store of AppSettings; refreshAll clears it with the others.
 */
public class CastSettings extends PreferencesBase {
    public CastSettings(Context context) {
        super(context.getApplicationContext(), "CastSettings");
    }
}
