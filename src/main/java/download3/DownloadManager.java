/*
 * Drives the offline download of one DASH item. start fetches the manifest if it is not on disk
 * and then parses it. A checker then finds missing or empty files, and those, together with the
 * extra track files, are queued and reported through the single listener. When progress reaches
 * 100 the files are checked again, and an empty result fires onFilesComplete. After that,
 * fetchLicense obtains the DRM license, and its success callback clears the downloading flag and
 * fires onComplete. start sets contentId, urls and request, which every other step reads, so it
 * must run before fetchLicense; stop cancels all downloaders, the current checker and the license
 * manager.
 */
package download3;

import android.content.Context;
import android.os.AsyncTask;

import app.drm.keys.KeyManager;
import app.drm.keys.KeyManagerListener;
import app.drm.keys.KeyRequestBuilder;
import app.model.DashManifest;
import app.subtitle.DrmSolver;
import app.util.Logger;
import app.util.ValueHolder;

import com.belvodex.kktv.sharelibrary.library.model.Episode;

import download.DownloadRequest;
import download.MpdLoader;

import listener.ListenerHolder;

import settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DownloadEngine
 *
 */
public class DownloadManager extends ListenerHolder<DownloadManager.Listener> {

    /**
     * Third argument of the manifest enqueue and the key stop passes to cancel, so only the
     * manifest task is removed from that downloader.
     */
    private final String manifestName = "manifest";

    private download2.DownloadManager segmentDownloader;
    private download2.DownloadManager manifestDownloader;
    private KeyFileChecker fileChecker;
    private KeyManager licenseManager;

    /**
     * Extra files: each key is queued as the source and its value as the local destination. The
     * values are also appended to every expected file list.
     */
    private HashMap<String, String> urls = new HashMap();
    private DownloadRequest request;
    private String contentId = "";

    // Whether the DownloadEngine is downloading
    private boolean downloading = false;

    private Context context = null;

    /**
     * Download manager.
     *
     * @param context
     */
    public DownloadManager(Context context) {
        this.context = context.getApplicationContext();
        segmentDownloader = new download2.DownloadManager(4);
        manifestDownloader = new download2.DownloadManager(1);
        licenseManager = new KeyManager();
        fileChecker = new KeyFileChecker();
    }

    /**
     * Downloading segments list.
     *
     * @param remaining files list that is not download complete
     * @param manifest
     */
    private void downloadSegments(ArrayList<String> remaining, DashManifest manifest) {

        // Rebuilds the full expected list (manifest files plus extra paths); each completion uses
        // it to get the total for the percentage.
        FileListFetcher fetcher = new FileListFetcher(manifest, new ArrayList(urls.values()));

        // we need duplicate the remaining list
        final ArrayList<String> remainingList= new ArrayList();
        // updateProgress shrinks this copy as files finish, while the loops below keep indexing
        // the unchanged remaining list.
        remainingList.addAll(remaining);

        /*
         * This listener updates the progress.
         * When download progress equals 100%, the files are checked again.
         */
        segmentDownloader.addListener(new download2.DownloadManager.TaskCallback() {

            // Each call registers a new callback with its own counter starting at 0, so a recheck
            // round reports progress afresh.
            private ValueHolder<Integer> progress = new ValueHolder(0);

            @Override
            public synchronized void onComplete(String sourceUrl, String url) {
                // The second argument is the local path, which is what remainingList holds and
                // what updateProgress removes.
                updateProgress(remainingList, fetcher.getFileList(), url, progress, manifest);
            }

            @Override
            public synchronized void onError(String sourceUrl, String url, String error) {
                Logger.warn("Download failed:" + error);
                Logger.warn("URL:" + sourceUrl);
                if (hasListener()) {
                    getListener().onError(error);
                }
                // One failed file aborts the whole item: stop cancels every queued task for
                // contentId and then fires onStop after onError.
                stop();
            }
        });

        // enqueue the extra files
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            // Checked before each enqueue so that a stop from another thread (for example an error
            // callback) halts queueing part way.
            if (!isDownloading()) {
                break;
            }
            // Extra files are queued here by their map key; queueUrl later skips their paths so
            // they are not queued twice.
            segmentDownloader.enqueue(entry.getKey(), entry.getValue(), contentId);
        }

        // queue from both ends of the list
        for (int i = 0; i < (remaining.size() / 2); i++) {
            if (!isDownloading()) {
                break;
            }

            // For remaining [a,b,c,d,e] this queues a,e then b,d, and the odd-size branch below
            // adds c last.
            queueUrl(remaining.get(i));
            queueUrl(remaining.get(remaining.size() - i - 1));
        }

        // middle element of an odd-sized list
        if (remaining.size() % 2 == 1 && isDownloading()) {
            queueUrl(remaining.get(remaining.size() / 2));
        }

        // Nothing starts until dispatch, so the whole queue is built first.
        segmentDownloader.dispatch();
    }

    /**
     * Downloading manifest file.
     */
    private void downloadManifest() {

        manifestDownloader.addListener(new download2.DownloadManager.TaskCallback() {

            @Override
            public synchronized void onComplete(String sourceUrl, String url) {
                Logger.debug("Manifest download complete:" + sourceUrl);
                // The downloaded manifest is read from the local manifest path, and parsing leads
                // back into checkFiles.
                parseManifest();
            }

            @Override
            public synchronized void onError(String sourceUrl, String url, String error) {
                Logger.warn("Manifest download fail:" + error);
                Logger.warn("URL:" + sourceUrl);
                if (hasListener()) {
                    getListener().onError(error);
                }
                stop();
            }
        });

        // The value passed to start as id is the source, the manifest path is the destination, and
        // manifestName is the cancel key.
        manifestDownloader.enqueue(contentId, request.getManifestPath(), manifestName);
        manifestDownloader.dispatch();
    }

    /**
     * Updating download status.
     *
     * @param remaining
     * @param urls
     * @param url
     * @param progress
     * @param manifest
     */
    private synchronized void updateProgress(ArrayList<String> remaining, ArrayList<String> urls, String url, ValueHolder<Integer> progress, DashManifest manifest) {
        // Here urls is the full expected list and shadows the field. Removal matches by value and
        // drops only the first equal entry.
        remaining.remove(url);

        // calculate progress
        int totalFiles = urls.size();
        int completeFiles = totalFiles - remaining.size();
        // Integer division: 150 of 200 gives 75, and 199 of 200 gives 99, so 100 is reached only
        // once every file has completed.
        int percent = completeFiles * 100 / totalFiles;
        // onProgress fires only when the percentage changes. At 100 it is not sent; checkFiles
        // rechecks the disk instead and ends in onFilesComplete or another download round.
        if (!progress.getValue().equals(percent)) {
            progress.setValue(percent);
            Logger.debug(contentId + " progress: " + String.valueOf(progress.getValue()));
            if (progress.getValue() == 100) {
                checkFiles(manifest);
            } else if (hasListener()) {
                getListener().onProgress(progress.getValue());
            }
        }
        // Sent on every completion, even when the percentage is unchanged.
        if (hasListener()) {
            getListener().onFilesRemaining(remaining.size(), totalFiles);
        }
    }

    private boolean hasMpd() {
        // Checks only that the file exists; fetchLicense also requires a non-zero length.
        return new File(request.getManifestPath()).exists();
    }

    /**
     * Parse MPD file.
     */
    private void parseManifest() {
        MpdLoader manifestFetcher = new MpdLoader();
        // On a parse failure the download is stopped without onError, so the listener sees only
        // onStop.
        manifestFetcher.setListener(new MpdLoader.Listener() {

            @Override
            public void onLoaded(DashManifest manifest) {
                checkFiles(manifest);
            }

            @Override
            public void onFailed(String url) {
                // single MPD file download fail, download progress shall be terminated
                Logger.warn("Manifest file not exist:" + url);
                stop();
            }
        });
        // Parses the local copy at the manifest path, not the remote source.
        manifestFetcher.execute(new String[]{request.getManifestPath()});
    }

    /**
     * Checking files.
     *
     * @param manifest
     *
     */
    private void checkFiles(DashManifest manifest) {
        // A manifest missing from disk is downloaded again, and that path returns here through
        // parseManifest.
        if (hasMpd()) {
            // A fresh checker each time, since an Android AsyncTask can execute only once; the
            // field keeps the newest one for stop to cancel.
            fileChecker = new KeyFileChecker();

            fileChecker.setListener(new KeyFileChecker.Callback() {
                // Called from the checker's doInBackground, so this callback, including the
                // downloadSegments call below, runs on a worker thread.
                @Override
                public void onFilesMissing(DashManifest manifest, ArrayList<String> files) {
                    // we don't handle download progress when files are complete
                    if (files.isEmpty()) {
                        if (hasListener()) {
                            getListener().onFilesComplete();
                        }
                        return;
                    }

                    Logger.debug(contentId + " " + files.size() + " files not complete");
                    // handle progress if files are not complete
                    if (hasListener()) {
                        FileListFetcher fetcher = new FileListFetcher(manifest, new ArrayList(urls.values()));
                        int totalFiles = fetcher.getFileList().size();
                        int remainingFiles = files.size();
                        int completeFiles = totalFiles - remainingFiles;
                        // For example, 40 expected files with 10 missing gives 30 * 100 / 40 = 75.
                        int percent = completeFiles * 100 / totalFiles;
                        getListener().onProgress(percent);
                    }

                    downloadSegments(files, manifest);
                }
            });

            // The parameters must be the manifest and then the list of extra local paths, the
            // order KeyFileChecker casts them in.
            fileChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manifest, new ArrayList(urls.values()));

        } else {
            downloadManifest();
        }   
    }

    private void queueUrl(String path) {
        // Paths of extra files are skipped because downloadSegments already queued them by their
        // source key.
        if (urls.containsValue(path)) {
            return;
        }

        String trimmedUrl = request.getRemoteUrl(path);
        // A path whose derived remote location does not start with http is not queued at all.
        if (!trimmedUrl.startsWith("http")) {
            return;
        }

        segmentDownloader.enqueue(trimmedUrl, path, contentId);
    }

    public void prefetchStill(Episode episode) {
        // Builds a request only to derive the manifest path handed to KeyManager.init; the
        // constructor arguments here are the episode's dash URL and id.
        DownloadRequest request = new DownloadRequest(context, episode.dashUrl, episode.id);
        KeyManager.init(context, request.getManifestPath());
    }

    /**
     * Retrieving DRM license.
     *
     * @param secondaryHeaders
     * @param primaryHeaders
     */
    public void fetchLicense(HashMap<String, String> secondaryHeaders, HashMap<String, String> primaryHeaders) {
        File mpdFile = new File(request.getManifestPath());
        // The license is requested only when the manifest exists and is non-empty; otherwise the
        // listener receives an error and stop runs.
        if (mpdFile.exists() && KeyFileChecker.isFileComplete(mpdFile.getAbsolutePath())) {

            KeyRequestBuilder builder = new KeyRequestBuilder()
                    .setAppName(request.getManifestPath())
                    .setContext(context)
                    .setSecondaryUrl(AppSettings.Companion.getInstance().getGeneralSettings().getSecondaryUrl())
                    .setSecondaryHeaders(secondaryHeaders)
                    .setPrimaryUrl(AppSettings.Companion.getInstance().getGeneralSettings().getPrimaryUrl())
                    .setPrimaryHeaders(secondaryHeaders)
                    .setCustomHeaders(primaryHeaders)
                    .setMode(new DrmSolver().getMode())
                    .setListener(new KeyManagerListener() {

                        /**
                         * On license complete.
                         */
                        @Override
                        public void onReady() {
                            // The only path that clears downloading without stop, so onStop is not
                            // fired on success.
                            downloading = false;
                            Logger.debug(contentId + " license fetch complete");
                            if (hasListener()) {
                                getListener().onComplete();
                            }
                        }

                        /**
                         * License error.
                         *
                         * @param errorCode
                         * @param errorMessage
                         */
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Logger.warn("key manager error code:" + errorCode + " " + errorMessage);

                            if (hasListener()) {
                                getListener().onError(errorMessage);
                            }
                            stop();
                        }
                    });
            licenseManager.start2(builder);
        } else {
            if (hasListener()) {
                getListener().onError("MPD file not exist");
            }
            stop();
            Logger.warn("MPD:" + request.getManifestPath() + " not exist");
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Downloading a new ID.
     *
     * @param id
     * @param path
     * @param tracks
     */
    public void start(String id, String path, HashMap<String, String> tracks) {

        // A second start while one is running is ignored, even when it is for a different id.
        if (downloading) {
            Logger.debug(id + " is downloading");
            return;
        }
        downloading = true;

        this.contentId = id;
        if (tracks != null) {
            // A null tracks map keeps the previous call's map.
            this.urls = tracks;
        }
        request = new DownloadRequest(context, id, path);

        if (hasListener()) {
            getListener().onStart();
        }

        // An existing manifest on disk skips the manifest download.
        if (hasMpd()) {
            parseManifest();
        } else {
            downloadManifest();
        }
    }

    /**
     * Stop downloading.
     */
    public void stop() {
        // Safe to call before start: contentId is then empty and fileChecker is the one made in
        // the constructor.
        downloading = false;
        segmentDownloader.cancel(contentId);
        manifestDownloader.cancel(manifestName);
        fileChecker.cancel(true);
        licenseManager.stop();
        if (hasListener()) {
            getListener().onStop();
        }
    }

    /**
     * Localized download state listener.
     */
    public interface Listener {
        void onStart();
        /**
         * Fired after the license is obtained, which is the end of a successful run.
         */
        void onComplete();
        void onError(String error);
        /**
         * Fired when a check finds no missing files; the license has not yet been fetched at that
         * point.
         */
        void onFilesComplete();
        /**
         * Fired after each completed segment with the remaining and expected counts.
         */
        void onFilesRemaining(int remaining, int total);
        void onProgress(int percent);
        void onStop();
    }
}
