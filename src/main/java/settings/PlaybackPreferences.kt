/*
 * Reads and writes playback options in the "PlaybackSetting" preferences, combining stored flags
 * with the current network state from NetworkStatusHelper. On Wi-Fi the profile is always HIGH;
 * otherwise the stored mobile profile applies. Streaming counts as restricted only when the
 * Wi-Fi-only flag is set and the network is mobile. Setting the PlayReady flag posts an event on
 * EventBus.
 */
package settings

import android.content.Context
import com.belvodex.kktv.sharelibrary.library.model.Episode
import events.PlayReadyChangedEvent
import eventbus.EventBus
import network.NetworkStatusHelper

class PlaybackPreferences(context: Context?) : PreferencesBase(context, "PlaybackSetting") {

    private enum class PlaybackKey {
        WIFI_ONLY,
        MOBILE_PROFILE,
        ENABLE_PLAYREADY,
        PLAYREADY_TIP_SHOWED,
        ENABLE_TUNNEL,
        TV_VOLUME_SYNC_WITH_PLAYER,
        PLAYER_BRIGHTNESS,
    }

    private val isWifiOnly: Boolean
        get() = preferences.getBoolean(PlaybackKey.WIFI_ONLY.name, false)

    private val mobileProfile: Episode.Profile
        get() {
            val profile = preferences.getString(PlaybackKey.MOBILE_PROFILE.name, Episode.Profile.NOT_DEFINED.name)
            // valueOf throws if the stored string matches no Profile constant.
            return Episode.Profile.valueOf(profile ?: Episode.Profile.NOT_DEFINED.name)
        }

    fun getPlayerBrightness(defaultValue: Float): Float {
        return preferences.getFloat(PlaybackKey.PLAYER_BRIGHTNESS.name, defaultValue)
    }

    val playbackProfile: Episode.Profile
        get() = if (NetworkStatusHelper.getInstance().isWifi) {
            Episode.Profile.HIGH
        } else {
            mobileProfile
        }

    val isPlayReadyEnabled: Boolean
        get() = preferences.getBoolean(PlaybackKey.ENABLE_PLAYREADY.name, false)

    val isVolumeEnabled: Boolean
        get() = preferences.getBoolean(PlaybackKey.TV_VOLUME_SYNC_WITH_PLAYER.name, false)

    val isStreamingRestricted: Boolean
        get() = isWifiOnly && NetworkStatusHelper.getInstance().isMobile

    fun setPlayerBrightness(value: Float) {
        preferences.edit().putFloat(PlaybackKey.PLAYER_BRIGHTNESS.name, value).apply()
    }

    fun setPlayReadyEnabled(enabled: Boolean) {
        // The event is posted even when the value is unchanged, including on the write-back in
        // AppSettings.refreshAll.
        preferences.edit().putBoolean(PlaybackKey.ENABLE_PLAYREADY.name, enabled).apply()

        EventBus.getInstance().post(PlayReadyChangedEvent())
    }
}
