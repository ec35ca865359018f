/*
 * Base for settings classes, each of which opens one private SharedPreferences file by name.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferencesBase {
    protected Context context = null;
    protected SharedPreferences preferences;

    public PreferencesBase(Context context, String preferenceName) {
        // Keeps the application context, not the context that was passed in.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public void clearAll() {
        // Removes every key in this file.
        this.preferences.edit().clear().apply();
    }
}
