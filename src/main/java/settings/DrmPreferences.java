package settings;

import android.content.Context;

import app.base.AppStrings;

/**
 * Stores one level string per DRM system, keyed by the enum constant's name, and the license URL of
 * each system (the manifests give them): Widevine is the primary system, PlayReady the secondary.
 */
public class DrmPreferences extends PreferencesBase {
    private enum DrmSystem {
        WIDEVINE,
        PLAYREADY
    }

    private static final String LICENSE_URL = "_LICENSE_URL";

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

    public String getPrimaryUrl() {
        return this.preferences.getString(DrmSystem.WIDEVINE.name() + LICENSE_URL, "");
    }

    public String getSecondaryUrl() {
        return this.preferences.getString(DrmSystem.PLAYREADY.name() + LICENSE_URL, "");
    }

    public void setWidevineLicenseUrl(String url) {
        this.preferences.edit().putString(DrmSystem.WIDEVINE.name() + LICENSE_URL, url).apply();
    }

    public void setPlayReadyLicenseUrl(String url) {
        this.preferences.edit().putString(DrmSystem.PLAYREADY.name() + LICENSE_URL, url).apply();
    }
}
