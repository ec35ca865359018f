package app.subtitle

/**
 * The custom data a license request carries for one playback or download.
 */
class EpisodeBuilder {

    fun buildCustomData(playbackToken: String, deviceId: String): HashMap<String, String> =
        hashMapOf("playback_token" to playbackToken, "device_id" to deviceId)
}
