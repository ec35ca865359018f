/*
 * Works out where an episode's still image is stored locally. The file name is AppUtils.md5 of the
 * episode id followed by "_still", inside the DownloadRequest directory for that episode.
 * buildStillMap pairs episode.still with that path in the key/value form DownloadManager takes as
 * its tracks map.
 */
package download3;

import android.content.Context;

import app.util.AppUtils;

import com.belvodex.kktv.sharelibrary.library.model.Episode;

import download.DownloadRequest;

import java.io.File;
import java.util.HashMap;

public class StillPathProvider {

    private Episode episode;
    private Context context = null;

    public StillPathProvider(Context context, Episode episode) {
        this.episode = episode;
        this.context = context.getApplicationContext();
    }
    public HashMap<String, String> buildStillMap() {
        HashMap<String, String> urls = new HashMap();
        DownloadRequest request = new DownloadRequest(context, episode.dashUrl, episode.id);
        urls.put(episode.still, stillPathFor(request));
        return urls;
    }

    public String getStillPath() {
        return stillPathFor(new DownloadRequest(context, episode.dashUrl, episode.id));
    }

    /**
     * The result depends only on the episode id and the request's directory, so repeated calls
     * give the same path.
     */
    public String stillPathFor(DownloadRequest request) {
        String id = AppUtils.md5(episode.id);
        String filename = id + "_still";
        String path = new File(request.getDirectory(), filename).getAbsolutePath();
        return path;
    }
}
