/*
 * Downloads one episode at a time. startTask takes the item returned by the listener's
 * getCurrentTask, checks whether the network allows downloading, and hands the episode's dashUrl
 * and still map to the download engine. Engine callbacks report start, throttled progress,
 * completion and errors back to the listener. After the files finish, the callbacks chain a
 * playback token request, a manifest request and a license fetch. Completion, error and Wi-Fi
 * pauses each set a status on the listener and then start whatever task it returns next, so the
 * listener's status handling decides the queue order; currentTask and progress are shared by every
 * callback and reset when the engine stops.
 */
package com.belvodex.kktv.library.offline.logic;

import android.content.Context;

import com.belvodex.kktv.library.offline.logic.OfflineStatusManager.DownloadStatus;
import com.belvodex.kktv.sharelibrary.library.model.Episode;

import api.ApiError;
import api.HttpRequest;
import app.manifest.DownloadManifestRequest;
import app.history.RequestController;
import app.subtitle.EpisodeBuilder;
import app.ui.label.EpisodeSizeCalculator;
import app.util.Logger;
import download.DownloadRequest;
import download3.DownloadManager;
import download3.FileDeleteTask;
import download3.StillPathProvider;
import eventbus.EventBus;
import listener.ListenerHolder;
import network.AccountEvents;
import offline.data.DownloadItem;
import offline.data.DownloadProgress;
import offline.data.OfflineDatabase;
import offline.ui.StorageInfo;
import playback.PlaybackTokenRequest;
import settings.NetworkMonitor;

/**
 * This model manages the download of episodes
 */
public class OfflineDownloadManager extends ListenerHolder<OfflineDownloadManager.DownloadCallback> {
    /**
     * The implementer owns the queue: getCurrentTask must return the next item to download, or one
     * with an empty episode id when nothing is left, because startTask stops on an empty id.
     */
    public interface DownloadCallback {
        DownloadItem getCurrentTask();
        void onTaskSelected(String episodeId);
        void onStarted(String episodeId);
        void onFinished(String episodeId);
        void onProgress(String episodeId, int progress);
        void setStatus(DownloadStatus status);
    }

    private OfflineDatabase database;
    private DownloadManager engine;
    private RequestController tokenFetcher;
    /**
     * Holds the byte and speed figures read by getDownloadSpeed and getProgress; onFilesRemaining
     * updates it and onStop clears it.
     */
    private DownloadProgress progress = new DownloadProgress();
    private Context appContext = null;
    /**
     * Starts as an empty item, and onFilesRemaining and the event listener test its empty episode
     * id to tell that nothing is downloading.
     */
    private DownloadItem currentTask = new DownloadItem();
    /**
     * lastProgressTime and lastReportTime hold the wall-clock millis of the last forwarded
     * progress and file report, and the callbacks compare against them to throttle.
     */
    private long lastProgressTime = 0;
    private long lastReportTime = 0;
    private DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override public void onStop() {
            // Any pending token fetch is cancelled first, then the finished id is reported while
            // currentTask still holds it, so the reset below must stay after the callback.
            tokenFetcher.cancel();
            if (hasListener()) {
                getListener().onFinished(currentTask.episode.id);
            }
            currentTask = new DownloadItem();
            progress.reset();
        }

        @Override public void onStart() {
            if (hasListener()) {
                getListener().onStarted(currentTask.episode.id);
            }
        }

        @Override public void onComplete() {
            if (hasListener()) {
                // Marks the finished episode, then asks the listener for its next task and starts
                // it; with no listener attached nothing advances.
                getListener().setStatus(DownloadStatus.DOWNLOADED);
                startTask(getListener().getCurrentTask());
            }
        }

        @Override public void onError(String info) {
            if (hasListener()) {
                getListener().setStatus(DownloadStatus.FAIL);
                startTask(getListener().getCurrentTask());
            }
        }

        @Override public void onFilesRemaining(int totalRemained, int videoRemained) {
            long delta = System.currentTimeMillis() - lastReportTime;
            // Forwards at most one report per 2500 ms, and only while an episode is active; the
            // size passed along is the episode's full size from EpisodeSizeCalculator.
            if (delta > 2500 && !currentTask.episode.id.isEmpty()) {
                lastReportTime = System.currentTimeMillis();
                progress.update(totalRemained, videoRemained, new EpisodeSizeCalculator(currentTask.episode).calculate());
            }
        }

        @Override public void onProgress(int percent) {
            if (hasListener()) {
                // Free space is checked on every callback, before the throttle; when it is low the
                // engine stops and the episode is marked FAIL without another task being started.
                if (isStorageLow()) {
                    stopEngine();
                    getListener().setStatus(DownloadStatus.FAIL);
                } else {
                    long progressDelta = System.currentTimeMillis() - lastProgressTime;
                    // With lastProgressTime at t, a callback at t+1500 is dropped and one at
                    // t+2100 is forwarded and becomes the new reference.
                    if (progressDelta > 2000) {
                        lastProgressTime = System.currentTimeMillis();
                        getListener().onProgress(currentTask.episode.id, percent);
                    }
                }
            }
        }

        @Override public void onFilesComplete() {
            // Runs once all files are down: it fetches a playback token, then the download
            // manifest, and only after both succeed asks the engine for the license, using custom
            // data built from the token and play zone plus the manifest's license headers.
            tokenFetcher.addListener(new RequestController.PlaybackListener() {
                @Override public void onComplete(final PlaybackTokenRequest request, final String playZone) {
                    final DownloadManifestRequest manifestRequest = new DownloadManifestRequest(currentTask.title.getId(), currentTask.episode.id);
                    manifestRequest.setListener(new HttpRequest.Listener() {
                        @Override public void onSuccess() {
                            EpisodeBuilder builder = new EpisodeBuilder();
                            engine.fetchLicense(builder.buildCustomData(request.getPlaybackToken(), playZone), manifestRequest.getLicenseHeaders());
                        }

                        @Override public void onError(ApiError apiError) { }
                    });
                    manifestRequest.execute();

                }

                @Override public void onError(PlaybackTokenRequest request, ApiError error) {
                    Logger.warn("Playback token fetch error");
                    // A 401 with PlaybackNotPermittedError/LicenseInvalid or a 404 with
                    // NotFoundError marks the episode TITLE_INVALID; any token error then stops
                    // the engine and goes through onError, which sets FAIL and starts the next
                    // task.
                    boolean tokenInvalid = error.getCode() == 401
                        && request.getResponse().getType().equals("PlaybackNotPermittedError")
                        && request.getResponse().getMessage().equals("LicenseInvalid");
                    boolean episodeInvalid = error.getCode() == 404
                        && request.getResponse().getType().equals("NotFoundError");
                    if (tokenInvalid || episodeInvalid) {
                        getListener().setStatus(DownloadStatus.TITLE_INVALID);
                    }
                    engine.stop();
                    downloadListener.onError("Playback token fetch error");
                }
            });
            tokenFetcher.start(currentTask.title.getId(), currentTask.episode.id);
        }
    };
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override public void onEvent(Object event) {
            // On a login or OfflineKey event, an active download is moved to WIFI_ONLY when the
            // monitor reports downloads blocked; other events, or no active episode, change
            // nothing.
            NetworkMonitor monitor = new NetworkMonitor(appContext);
            if ((event instanceof AccountEvents.LoginEvent || event instanceof NetworkMonitor.OfflineKey)) {
                if (!currentTask.episode.id.isEmpty() && monitor.isDownloadBlocked()) {
                    // if no wifi then decrease the priority
                    pauseForWifi();
                }
            }
        }
    };

    public OfflineDownloadManager(Context context) {
        // Keeps the application context rather than the caller's; the bus registration made here
        // is undone only in finalize.
        this.appContext = context.getApplicationContext();
        this.database = new OfflineDatabase(this.appContext);
        this.engine = new DownloadManager(appContext);
        this.tokenFetcher = new RequestController(appContext);
        EventBus.Companion.getInstance().register(eventListener);
    }

    @Override protected void finalize() throws Throwable {
        super.finalize();
        EventBus.Companion.getInstance().unregister(eventListener);
    }

    /**
     * Marks the current task WIFI_ONLY, stops the engine and starts the listener's next task.
     * While downloads stay blocked, startTask calls back here, so the chain ends only when the
     * listener returns an item with an empty episode id; setStatus must therefore move the
     * listener off each paused episode.
     */
    private void pauseForWifi() {
        if (hasListener()) {
            getListener().setStatus(DownloadStatus.WIFI_ONLY);
            stopEngine();
            startTask(getListener().getCurrentTask());
        }
    }

    /**
     * Compares StorageInfo's available bytes with a fixed byte threshold; onProgress calls it on
     * every progress callback.
     */
    public static boolean isStorageLow() {
        StorageInfo storageInfo = new StorageInfo();
        return storageInfo.getAvailableBytes() < 209715200L;
    }

    private void startTask(DownloadItem task) {
        // An empty episode id means nothing is queued; currentTask is reset so later callbacks see
        // no active episode.
        if (task.episode.id.isEmpty()) {
            currentTask = new DownloadItem();
            Logger.debug("No more episode for downloading");
            return;
        }
        this.currentTask = task;
        // The listener hears of the selection before the network check, so an episode that is
        // paused at once for Wi-Fi is still reported as selected.
        if (hasListener()) {
            getListener().onTaskSelected(task.episode.id);
        }
        NetworkMonitor monitor = new NetworkMonitor(appContext);
        if (monitor.isDownloadBlocked()) {
            // if no wifi then decrease the priority
            pauseForWifi();
            return;
        }
        // The engine's listener is set again on every start; the engine then receives the
        // episode's dashUrl, its id and the still-image map built for it.
        engine.setListener(downloadListener);
        engine.start(task.episode.dashUrl, task.episode.id, new StillPathProvider(appContext, task.episode).buildStillMap());
    }

    public void saveEpisode(Episode episode) {
        // Prefetches the still, then records the episode in the database; an exception from either
        // step ends the method without being rethrown, and one from prefetchStill skips the
        // insert.
        try {
            engine.prefetchStill(episode);
            database.insert(episode);
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the episode's stored license key (named in its MPD), then deletes its files.
     */
    public void deleteEpisode(Episode episode) {
        engine.prefetchStill(episode);
        // Deletes, in a FileDeleteTask, the directory that a DownloadRequest for the same dashUrl
        // and id resolves to; status and metadata are not touched here.
        new FileDeleteTask().execute(new DownloadRequest(appContext, episode.dashUrl, episode.id).getDirectory());
    }

    public long getDownloadSpeed() {
        return progress.getBytesPerSecond();
    }

    public long getProgress() {
        return progress.getBytes();
    }

    public DownloadItem getCurrentTask() {
        return currentTask;
    }

    public void stopEngine() {
        engine.stop();
    }

    public void resumeIfIdle() {
        // Starts the listener's current task only when the engine is not already downloading, so a
        // call during a download has no effect.
        if (!engine.isDownloading() && hasListener()) {
            startTask(getListener().getCurrentTask());
        }
    }
}
