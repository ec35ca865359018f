/*
 * Supplies PlaybackRepository with a PlaybackManifestRequest built from the given title and
 * episode IDs.
 */
package app.playback

import app.manifest.PlaybackManifestRequest
import repository.PlaybackRepository

class PlaybackRequestFactory : PlaybackRepository() {

    override fun createEpisodeApi(titleId: String, episodeId: String): PlaybackManifestRequest =
            PlaybackManifestRequest(titleId, episodeId)
}
