package events

/**
 * Keys of the settings map exchanged with Dart.
 */
enum class PreferenceKey(val key: String) {
    OFFLINE_QUALITY("offline_quality"),
    DOWNLOAD_VIA_WIFI("download_via_wifi"),
    ENABLE_PLAYREADY("enable_playready")
}
