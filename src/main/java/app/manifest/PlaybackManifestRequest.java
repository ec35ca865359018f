/*
 * Builds a manifest request for playback, taking the profile from playback preferences and sending
 * medium SVOD for premium or trial accounts, AVOD otherwise.
 */
package app.manifest;

import com.belvodex.kktv.sharelibrary.library.model.Episode;

import settings.AppSettings;

import account.AccountSession;

public class PlaybackManifestRequest extends ManifestRequest {

    public PlaybackManifestRequest(String titleId, String episodeId) {
        super(titleId, episodeId);
        addQuery("purpose", "playback");
        // The account state is read once, here, so later account changes don't alter this request.
        addQuery("medium", AccountSession.getSharedInstance().isPremiumOrTrial() ? "SVOD" : "AVOD");
    }

    @Override
    protected Episode.Profile resolveProfile() {
        return AppSettings.Companion.getInstance().getPlaybackPreferences().getPlaybackProfile();
    }
}
