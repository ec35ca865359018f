/*
 * Stores the offline download settings, a video profile and a Wi-Fi-only flag, and announces each
 * change on the EventBus.
 */
package settings;

import android.content.Context;

import com.belvodex.kktv.sharelibrary.library.model.Episode;

import eventbus.EventBus;
import events.PlayReadyChangedEvent;
import network.NetworkStatusHelper;

public class NetworkMonitor extends PreferencesBase {
    public enum OfflineKey {
        WIFI_ONLY,
        PROFILE
    }

    public NetworkMonitor(Context context) {
        super(context, "OfflineSetting");
    }

    public Episode.Profile getProfile() {
        Episode.Profile profile = Episode.Profile.MEDIUM;
        String profileValue = this.preferences.getString(OfflineKey.PROFILE.name(), profile.name());
        // Older stored values containing "NORMAL" map to MEDIUM
        Episode.Profile selected = profileValue.contains("NORMAL") ? profile : Episode.Profile.valueOf(profileValue);
        // Only HIGH is returned as stored; any other profile name falls back to MEDIUM.
        if (selected == profile) {
            return profile;
        }
        if (selected == Episode.Profile.HIGH) {
            return selected;
        }
        return profile;
    }

    public boolean isWifiOnly() {
        return this.preferences.getBoolean(OfflineKey.WIFI_ONLY.name(), false);
    }

    public boolean isDownloadBlocked() {
        // Blocked only when Wi-Fi-only is on and the current network is not Wi-Fi.
        return isWifiOnly() && !NetworkStatusHelper.getInstance().isWifi();
    }

    public void setProfile(Episode.Profile p) {
        // apply updates the in-memory values at once, so listeners that receive the event already
        // read the new setting.
        this.preferences.edit().putString(OfflineKey.PROFILE.name(), p.name()).apply();
        EventBus.Companion.getInstance().post(new PlayReadyChangedEvent());
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.preferences.edit().putBoolean(OfflineKey.WIFI_ONLY.name(), wifiOnly).apply();
        // Posts the WIFI_ONLY key itself as one event, then the PlayReady change.
        EventBus.Companion.getInstance().post(OfflineKey.WIFI_ONLY);
        EventBus.Companion.getInstance().post(new PlayReadyChangedEvent());
    }
}
