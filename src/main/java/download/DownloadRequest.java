package download;

import android.content.Context;

import app.util.AppUtils;

import java.io.File;

/**
 * Where one episode's download lives: a directory of its own under the app's files, holding the
 * MPD under its remote file name and every other file at the path it has beside the MPD on the
 * server.
 */
public class DownloadRequest {
    private final String dashUrl;
    private final File directory;

    public DownloadRequest(Context context, String dashUrl, String episodeId) {
        this.dashUrl = dashUrl;
        this.directory = new File(new File(context.getFilesDir(), "downloads"), AppUtils.md5(episodeId));
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * The local MPD, e.g. ".../high.mpd" for ".../high.mpd?x=1".
     */
    public String getManifestPath() {
        String path = dashUrl.split("\\?")[0];
        return new File(directory, path.substring(path.lastIndexOf('/') + 1)).getAbsolutePath();
    }

    /**
     * The local MPD (the name the player reads it under).
     */
    public String getManifestLocalPath() {
        return getManifestPath();
    }

    /**
     * The MPD on disk whichever quality profile it was downloaded at, or "" when there is none.
     */
    public String getManifestLocalPathWithoutProfileName() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".mpd")) {
                    return file.getAbsolutePath();
                }
            }
        }
        return "";
    }

    /**
     * The server URL of a file inside the directory; other paths come back unchanged.
     */
    public String getRemoteUrl(String localPath) {
        String prefix = directory.getAbsolutePath() + File.separator;
        if (!localPath.startsWith(prefix)) {
            return localPath;
        }
        String path = dashUrl.split("\\?")[0];
        return path.substring(0, path.lastIndexOf('/') + 1) + localPath.substring(prefix.length());
    }
}
