package settings;

import android.content.Context;

import app.base.AppStrings;

/**
 * Stores one level string per DRM system, keyed by the enum constant's name.
 */
public class DrmPreferences extends PreferencesBase {
    private enum DrmSystem {
        WIDEVINE,
        PLAYREADY
    }

    public DrmPreferences(Context context) {
        super(context.getApplicationContext(), "DRMSettings");
    }

    public String getPlayReady() {
        // An unset level falls back to the shared default string resource, so both systems start
        // at the same value.
        return this.preferences.getString(DrmSystem.PLAYREADY.name(), this.context.getString(AppStrings.defaultDrmLevel));
    }

    public String getWidevine() {
        return this.preferences.getString(DrmSystem.WIDEVINE.name(), this.context.getString(AppStrings.defaultDrmLevel));
    }

    public void setPlayReady(String level) {
        this.preferences.edit().putString(DrmSystem.PLAYREADY.name(), level).apply();
    }

    public void setWidevine(String level) {
        this.preferences.edit().putString(DrmSystem.WIDEVINE.name(), level).apply();
    }
}
