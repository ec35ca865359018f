/*
 * Builds a manifest request with purpose=download, whose quality query comes from the download
 * settings' profile rather than the playback preferences.
 */
package app.manifest;

import com.belvodex.kktv.sharelibrary.library.model.Episode;

import settings.AppSettings;

public class DownloadManifestRequest extends ManifestRequest {

    public DownloadManifestRequest(String titleId, String episodeId) {
        super(titleId, episodeId);
        addQuery("purpose", "download");
    }

    @Override
    protected Episode.Profile resolveProfile() {
        return AppSettings.Companion.getInstance().getDownloadSettings().getProfile();
    }
}
