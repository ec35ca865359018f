/*
 * Reports a first launch until markOpened stores "open" as true in the "first" preferences file;
 * clearAll makes it report a first launch again.
 */
package settings;

import android.content.Context;

public class FirstLaunchPreferences extends PreferencesBase {
    public FirstLaunchPreferences(Context context) {
        super(context.getApplicationContext(), "first");
    }

    public boolean isFirstLaunch() {
        return !this.preferences.getBoolean("open", false);
    }

    public void markOpened() {
        this.preferences.edit().putBoolean("open", true).apply();
    }
}
