/*
 * Coordinates offline episode downloads by tying together a status store, a metadata store, a
 * record manager, a license-status store, a progress notifier and two OfflineDownloadManager
 * queues. A download request first saves title metadata. It then registers the episode ids and
 * checks the caller's IP country. If that passes, it fetches a download manifest and wakes the
 * media queue, which pulls work back through the callback set in the constructor. syncLicenses
 * runs a second pass with the other queue over episodes already DOWNLOADED. Progress and lifecycle
 * changes go out as DownloadEvent posts on the shared EventBus. Login and user-role events
 * arriving on that bus can pause, validate or clear the store.
 */
package com.belvodex.kktv.library.offline.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.belvodex.kktv.App;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.model.User;

import account.AccountSession;

import api.ApiError;
import api.HttpRequest;

import app.api.IpCountryChecker;
import app.manifest.DownloadManifestRequest;
import app.util.AppUtils;

import network.AccountEvents;
import network.NetworkStatusHelper;

import offline.ui.DownloadObserverHub;

import playback2.OfflineNotifier;

import settings.AppSettings;

import offline.data.DownloadItem;

import sync.OfflineSyncTask;

import eventbus.EventBus;

import java.util.ArrayList;

public class OfflineManager {
    private OfflineStatusManager statusManager;
    private OfflineMetaManager metaManager;
    /**
     * Drives media downloads and takes its callback once, in the constructor; licenseQueue is a
     * separate engine whose callback is replaced on each syncLicenses run.
     */
    private OfflineDownloadManager downloadQueue;
    private OfflineDownloadManager licenseQueue;
    private OfflineRecordManager recordManager;

    private LicenseStatusManager licenseStatusManager;
    private OfflineNotifier notifier;

    private DownloadObserverHub errorReporter;

    private OfflineSyncTask syncTask;

    public OfflineManager(Context context) {
        downloadQueue = new OfflineDownloadManager(context);
        licenseQueue = new OfflineDownloadManager(context);
        metaManager = new OfflineMetaManager(context);
        notifier = new OfflineNotifier(context);

        statusManager = new OfflineStatusManager(context);
        recordManager = new OfflineRecordManager(context);
        errorReporter = DownloadObserverHub.Companion.getInstance();

        licenseStatusManager = new LicenseStatusManager(context);

        // The queue calls back into these methods. It pulls its next item through getCurrentTask
        // and reports selection, progress and final status, so the status and metadata stores stay
        // in step with the engine.
        downloadQueue.setCallback(new OfflineDownloadManager.DownloadCallback() {
            @Override
            public void onStarted(String id) {
                EventBus.Companion.getInstance().post(new DownloadEvent(id, DownloadEvent.EventType.START));
            }

            @Override
            public void onFinished(String id) {
                EventBus.Companion.getInstance().post(new DownloadEvent(id, DownloadEvent.EventType.CANCELLED));
                notifier.refresh();
            }

            @Override
            public void setStatus(OfflineStatusManager.DownloadStatus status) {
                // setDownloadingStatus applies the status to the episode in progress and returns
                // that episode's id, which the events below need.
                String id = statusManager.setDownloadingStatus(status);

                if (status == OfflineStatusManager.DownloadStatus.DOWNLOADED) {
                    EventBus.Companion.getInstance().post(new DownloadEvent(id, DownloadEvent.EventType.COMPLETE));
                    metaManager.refreshEpisodeExpiry(id);
                    notifier.refresh();
                    // An empty first-idle id means no episode is left waiting, so the all-done
                    // notification fires only after the last queued episode completes.
                    if (statusManager.getFirstIdleId().isEmpty()) {
                        notifier.notifyAllDone();
                    }
                }
            }

            @Override
            public DownloadItem getCurrentTask() {
                DownloadItem item = new DownloadItem();
                // The next task is always the first idle episode in the status store; its title
                // and episode are looked up from metadata, and the notification is refreshed each
                // time the queue asks.
                String id = statusManager.getFirstIdleId();
                item.title = metaManager.findTitleByEpisodeId(id);
                item.episode = metaManager.findEpisode(id);

                notifier.showNotification(item.title, item.episode);

                return item;
            }

            @Override
            public void onTaskSelected(String id) {
                statusManager.setStatus(id, OfflineStatusManager.DownloadStatus.DOWNLOADING);
            }

            @Override
            public void onProgress(String id, int progress) {
                // Stored progress is keyed by the queue's current task, while the posted event
                // uses the id the engine passed in.
                metaManager.updateProgress(downloadQueue.getCurrentTask().episode.id, progress);
                EventBus.Companion.getInstance().post(new DownloadEvent(id, DownloadEvent.EventType.UPDATE));
                notifier.updateProgress(progress);
            }
        });

        EventBus.Companion.getInstance().register(eventListener);
    }

    public boolean isDownloading() {
        return statusManager.hasDownloading();
    }

    public boolean isWaiting() {
        return statusManager.hasWifiOnly();
    }

    public boolean isAllDownloaded() {
        // False on an empty store: 3 of 3 downloaded gives true, but 0 of 0 gives false.
        return getCount() == getDownloadedCount() &&
                getCount() > 0;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void syncOfflineData(OfflineSyncTask.SyncCompleteListener listener) {
        OfflineSyncTask.SyncCompleteListener l = new OfflineSyncTask.SyncCompleteListener() {
            @Override
            public void onComplete() {
                // Once the background sync finishes, every episode still marked DOWNLOADED gets
                // progress forced to 100 and its expiry refreshed, before the caller's optional
                // listener runs.
                for (Episode e : getEpisodes()) {
                    OfflineStatusManager.DownloadStatus s = statusManager.getStatus(e.id);
                    if (s == OfflineStatusManager.DownloadStatus.DOWNLOADED) {
                        metaManager.updateProgress(e.id, 100);
                        metaManager.refreshEpisodeExpiry(e.id);
                    }
                }

                if (listener != null)
                    listener.onComplete();
            }
        };

        // The task is kept in a field so cancelSync can reach it; a later call replaces the
        // reference with the new task.
        syncTask = new OfflineSyncTask(l);
        syncTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                statusManager,
                metaManager,
                recordManager,
                licenseStatusManager
        );
    }

    public void cancelSync() {
        AppUtils.cancelTask(syncTask);
    }

    public boolean isExpired(String episodeId) {
        Episode episode = metaManager.findEpisode(episodeId);
        // Counts as expired when expiredAt is at or before the current time, so an episode whose
        // expiredAt stays at its default 0 always reads as expired.
        return episode.expiredAt <= System.currentTimeMillis();
    }

    public void updateEpisodeStatus(Episode episode) {
        // The status must be read before pauseEpisode changes it; the engine is restarted only
        // when the paused episode was the one running.
        boolean isDownloading = statusManager.getStatus(episode.id)
                == OfflineStatusManager.DownloadStatus.DOWNLOADING;

        statusManager.pauseEpisode(episode);

        if (isDownloading) {
            downloadQueue.stopEngine();
            downloadQueue.resumeIfIdle();
        }
    }

    private void downloadTitle(final ArrayList<String> ids, final Title title, final String titleId) {
        // Ids are registered as pending in both stores before the network checks, so they exist
        // even if those checks fail; the third argument is the requested episode id, which is why
        // FAIL is set on it.
        statusManager.addEpisodes(ids);
        licenseStatusManager.addEpisodes(ids);

        IpCountryChecker ipChecker = new IpCountryChecker();
        ipChecker.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                if (ipChecker.isInTaiwan()) {
                    DownloadManifestRequest request = new DownloadManifestRequest(title.getId(), titleId);
                    request.setListener(new HttpRequest.Listener() {
                        @Override
                        public void onSuccess() {
                            // The manifest fills in the title's episodes first, then the idle
                            // queue is woken so it can pick up the newly registered episode.
                            request.applyEpisodes(title);
                            downloadQueue.resumeIfIdle();
                        }

                        @Override
                        public void onError(ApiError error) {
                            statusManager.setStatus(titleId, OfflineStatusManager.DownloadStatus.FAIL);
                        }
                    });
                    request.execute();
                } else {
                    // Outside the allowed country each requested id is reported as ILLEGAL_IP and
                    // downloads are geo-paused instead of fetching a manifest.
                    for (int i = 0; i < ids.size(); ++i) {
                        errorReporter.notifyDownloadFailed(ids.get(i), DownloadObserverHub.DownloadError.ILLEGAL_IP);
                        statusManager.geoPauseAll();
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                statusManager.setStatus(titleId, OfflineStatusManager.DownloadStatus.FAIL);
            }
        });
        ipChecker.execute();
    }

    public void clearOfflineData() {
        // Pauses every entry and stops whatever download is running.
        statusManager.pauseAll();
        downloadQueue.stopEngine();
    }

    public void resetEpisodeStatus(Episode episode) {
        // Without a premium or trial account the whole store is paused instead of retrying this
        // one episode.
        if (!AccountSession.getSharedInstance().isPremiumOrTrial()) {
            clearOfflineData();
        } else {
            statusManager.setStatus(episode.id, OfflineStatusManager.DownloadStatus.IDLE);
            downloadQueue.resumeIfIdle();
        }
    }

    public void validateLicense() {
        IpCountryChecker ipChecker = new IpCountryChecker();
        ipChecker.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                // In region with premium or trial: unfinished entries are reset and the queue
                // resumes. In region without them, offline data is cleared. Outside the region,
                // everything is geo-paused. An IP-check error changes nothing.
                if (ipChecker.isInTaiwan()) {
                    if (!AccountSession.getSharedInstance().isPremiumOrTrial()) {
                        clearOfflineData();
                    } else {
                        statusManager.resetUnfinished();
                        downloadQueue.resumeIfIdle();
                    }
                } else {
                    statusManager.geoPauseAll();
                }
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        ipChecker.execute();
    }

    private void removeEpisode(String id) {
        Episode episode = getEpisode(id);
        downloadQueue.deleteEpisode(episode);
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor registers it.
     */
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(Object event) {
            if (event instanceof AccountEvents.LoginEvent) {
                // Java binds && tighter than ||, so this runs when Wi-Fi-only is off and any
                // network is online, or whenever Wi-Fi is connected. Example: Wi-Fi-only on,
                // mobile data online, no Wi-Fi gives false.
                if (!AppSettings.Companion.getInstance().getDownloadSettings().isWifiOnly() &&
                        NetworkStatusHelper.getInstance().isOnline() ||
                        NetworkStatusHelper.getInstance().isWifi()) {
                    downloadQueue.stopEngine();
                    validateLicense();
                    syncLicenses();
                }
            } else if (event instanceof User) {
                User user = (User) event;
                // Any role at or before EXPIRED in the enum's declared order pauses the whole
                // store.
                if (user.role.ordinal() <= User.Role.EXPIRED.ordinal()) {
                    clearOfflineData();
                }
            }
        }
    };

    public void clearRecords() {
        // Handles one pending record per call.
        recordManager.processNext();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The listener is unregistered only when the object is finalized.
        EventBus.Companion.getInstance().unregister(eventListener);
    }

    public void requestDownload(String id, Title title) {
        final ArrayList<String> ids = new ArrayList<>();
        ids.add(id);

        // Title metadata is written first; downloadTitle runs from the completion callback, so the
        // episode is already known to metaManager when the queue looks it up.
        metaManager.updateTitle(ids, title, () -> downloadTitle(ids, title, id));
    }

    public boolean hasEpisode(String episodeId) {
        // True only when the metadata lookup returns an episode carrying the same id.
        return metaManager.findEpisode(episodeId).id.equals(episodeId);
    }

    /**
     * Whether the offline store holds this episode (a download was requested and not deleted).
     */
    public boolean isAvailable(String episodeId) {
        return statusManager.getStatus(episodeId) != null;
    }

    /**
     * Whether the episode plays from its download.
     */
    public boolean isOffline(String episodeId) {
        return isDownloaded(episodeId);
    }

    public boolean isDownloaded(String episodeId) {
        App.Companion app = App.Companion;
        // Goes through the instance returned by App.Companion.getOffline() rather than this
        // object, requiring both a metadata entry and DOWNLOADED status.
        return app.getOffline().hasEpisode(episodeId)
                && app.getOffline().getStatus(episodeId) == OfflineStatusManager.DownloadStatus.DOWNLOADED;
    }

    public void deleteAll() {
        ArrayList<String> ids = metaManager.getAllEpisodeIds();
        deleteEpisodes(ids);
    }

    /**
     * delete offline data
     */
    public void deleteEpisodes(final ArrayList<String> ids) {
        // The status entries are removed first, and the engine is stopped once that removal
        // reports back.
        statusManager.removeEpisodes(ids, new OfflineStatusManager.RemoveCallback() {
            @Override
            public void onRemoved() {
                downloadQueue.stopEngine();
            }
        });

        for (String id : ids) {
            // removeEpisode reads the episode from metaManager to delete its files, so metadata
            // must be removed only after this loop.
            removeEpisode(id);
            EventBus.Companion.getInstance().post(new DownloadEvent(
                    id,
                    DownloadEvent.EventType.DELETED)
            );
        }
        metaManager.removeEpisodes(ids);

        licenseStatusManager.removeEpisodes(ids);

        // Restarts the queue so any remaining idle episodes continue.
        downloadQueue.resumeIfIdle();
    }

    public void syncLicenses() {
        IpCountryChecker ipChecker = new IpCountryChecker();
        ipChecker.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess() {
                if (ipChecker.isInTaiwan()) {
                    // The license queue is stopped before a new queue is built; nothing more
                    // happens unless the device is online and the session holds a non-empty token.
                    licenseQueue.stopEngine();
                    if (NetworkStatusHelper.getInstance().isOnline() &&
                            !AccountSession.getSharedInstance().getToken().isEmpty()) {
                        final ArrayList<DownloadItem> queue = new ArrayList<>();
                        // Snapshots every episode that is DOWNLOADED at this moment as a title and
                        // episode pair.
                        for (int i = 0; i < App.Companion.getOffline().getCount(); ++i) {
                            Episode episode = App.Companion.getOffline().getEpisodeAt(i);
                            if (App.Companion.getOffline().getStatus(episode.id) == OfflineStatusManager.DownloadStatus.DOWNLOADED) {
                                DownloadItem item = new DownloadItem();
                                item.title = App.Companion.getOffline().getTitle(episode.id);
                                item.episode = episode;
                                queue.add(item);
                            }
                        }

                        if (!queue.isEmpty()) {
                            licenseQueue.setCallback(new OfflineDownloadManager.DownloadCallback() {
                                @Override
                                public void onStarted(String id) {
                                    errorReporter.notifyDownloadRemoved(id);
                                }

                                @Override
                                public void onFinished(String id) {
                                    licenseStatusManager.updateStatus(id, LicenseStatusManager.DownloadStatus.CANCELLED);
                                    errorReporter.notifyDownloadStarted(id);
                                }

                                @Override
                                public void setStatus(OfflineStatusManager.DownloadStatus status) {
                                    // The id comes from the engine's current task, and an empty
                                    // one makes the report a no-op.
                                    String id = licenseQueue.getCurrentTask().episode.id;
                                    if (id.isEmpty()) {
                                        return;
                                    }
                                    // A failed license fetch is only reported, while TITLE_INVALID
                                    // is also written into the status store so the episode stops
                                    // counting as downloaded.
                                    if (status == OfflineStatusManager.DownloadStatus.FAIL) {
                                        errorReporter.notifyDownloadFailed(id, DownloadObserverHub.DownloadError.LICENSE_UPDATE_FAILED);
                                    } else if (status == OfflineStatusManager.DownloadStatus.TITLE_INVALID) {
                                        statusManager.setStatus(id, OfflineStatusManager.DownloadStatus.TITLE_INVALID);
                                        errorReporter.notifyDownloadFailed(id, DownloadObserverHub.DownloadError.TITLE_INVALID);
                                    }
                                }

                                @Override
                                public DownloadItem getCurrentTask() {
                                    // Entries whose status changed since the snapshot, for example
                                    // deleted ones, are dropped from the head; an exhausted queue
                                    // yields a blank DownloadItem.
                                    while (!queue.isEmpty() && App.Companion.getOffline().getStatus(queue.get(0).episode.id) != OfflineStatusManager.DownloadStatus.DOWNLOADED) {
                                        queue.remove(0);
                                    }

                                    if (queue.isEmpty()) {
                                        return new DownloadItem();
                                    } else {
                                        String id = queue.get(0).episode.id;
                                        // For queue [A, B, C] with A still downloaded: A's expiry
                                        // is refreshed, its license is marked COMPLETE, B is
                                        // reported at progress 0, and A is removed and returned,
                                        // leaving [B, C].
                                        metaManager.refreshEpisodeExpiry(id);
                                        licenseStatusManager.updateStatus(id, LicenseStatusManager.DownloadStatus.COMPLETE);
                                        errorReporter.notifyDownloadFinished(queue.get(0).episode.id);

                                        if (queue.size() > 1) {
                                            onProgress(queue.get(1).episode.id, 0);
                                        }
                                        return queue.remove(0);
                                    }
                                }

                                @Override
                                public void onProgress(String id, int progress) {
                                    // Every progress report also marks that episode's license as
                                    // UPDATE.
                                    licenseStatusManager.updateStatus(id, LicenseStatusManager.DownloadStatus.UPDATE);
                                    errorReporter.notifyProgress(id, progress);
                                }

                                @Override
                                public void onTaskSelected(String id) {

                                }
                            });

                            licenseQueue.resumeIfIdle();
                        }
                    }
                } else {
                    errorReporter.notifyDownloadFailed("", DownloadObserverHub.DownloadError.ILLEGAL_IP);
                }
            }

            @Override
            public void onError(ApiError error) {
                // do nothing
            }
        });
        ipChecker.execute();
    }

    public ArrayList<Episode> getEpisodes() {
        return metaManager.getAllEpisodes();
    }

    public Episode getEpisodeAt(int index) {
        return metaManager.getEpisodeAt(index);
    }

    public Episode getEpisode(String id) {
        return metaManager.findEpisode(id);
    }

    public LicenseStatusManager.DownloadStatus getLicenseStatus(String id) {
        return licenseStatusManager.getStatus(id);
    }

    public int getCount() {
        return statusManager.getCount();
    }

    public OfflineStatusManager.DownloadStatus getStatus(String id) {
        return statusManager.getStatus(id);
    }

    public Title getTitle(String id) {
        return metaManager.findTitleByEpisodeId(id);
    }

    public long getTotalSize() {
        return downloadQueue.getProgress();
    }

    /**
     * Bytes per second of the download running now.
     */
    public long downloadSpeed() {
        return downloadQueue.getDownloadSpeed();
    }

    public long getOfflineSize() {
        return metaManager.getTotalSize();
    }

    public int getDownloadedCount() {
        return statusManager.countDownloaded();
    }

    /**
     * Posted on the EventBus for each download lifecycle change; only the episode id has a getter.
     */
    public static class DownloadEvent {
        public enum EventType {
            START, UPDATE, COMPLETE, CANCELLED, DELETED;
        }

        private String id;
        private EventType type;

        public DownloadEvent(String id, EventType type) {
            this.id = id;
            this.type = type;
        }

        public String getId() {
            return id;
        }
    }
}
