/*
 * Persists a download status per episode id in an insertion-ordered map and offers queries and
 * bulk transitions over it through StatusVisitor walks. setStatus writes through to storage on
 * every change, so the bulk operations, which call it for each matching entry, save once per
 * changed episode. setStatus never stores an empty id, and init removes one if loaded.
 */
package com.belvodex.kktv.library.offline.logic;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.belvodex.kktv.sharelibrary.library.model.Episode;

import app.util.ValueHolder;
import offline.visitor.StatusVisitor;
import storage.PersistentStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OfflineStatusManager extends PersistentStore<LinkedHashMap<String, OfflineStatusManager.DownloadStatus>> {
    /**
     * getFirstIdleId looks for IDLE entries, and resetUnfinished leaves only DOWNLOADED entries
     * alone.
     */
    public enum DownloadStatus {
        IDLE, DOWNLOADING, DOWNLOADED,
        PAUSE, FAIL, WIFI_ONLY,
        RESTORE,
        GEO_PAUSE,
        TITLE_INVALID
    }

    private LinkedHashMap<String, DownloadStatus> statusMap = new LinkedHashMap<>();

    public interface RemoveCallback {
        void onRemoved();
    }

    public OfflineStatusManager(Context context) {
        super(context, "com.belvodex.kktv.library.f.b.ae");
    }

    @Override
    protected Type getType() {
        return new TypeToken<LinkedHashMap<String, DownloadStatus>>() { }.getType();
    }

    @Override
    public void init() {
        // Drops an entry stored under the empty id and saves, matching setStatus, which refuses
        // empty ids.
        statusMap = load();
        if (statusMap.containsKey("")) {
            statusMap.remove("");
            save(statusMap);
        }
    }

    public void addEpisodes(ArrayList<String> ids) {
        // Every id is set to IDLE, including ones already present with another status; an existing
        // key keeps its place in the map order and a new one goes to the end, with a single save
        // after the loop.
        for (String each : ids) {
            statusMap.put(each, DownloadStatus.IDLE);
        }
        save(statusMap);
    }

    @Override
    protected LinkedHashMap<String, DownloadStatus> createDefault() {
        return new LinkedHashMap<>();
    }

    public synchronized void removeEpisodes(ArrayList<String> ids, RemoveCallback callback) {
        for (String each : ids) {
            // The callback runs once for each removed id that was DOWNLOADING, before that entry
            // is removed; the map is saved once after all removals.
            if (statusMap.get(each) == DownloadStatus.DOWNLOADING && callback != null) {
                callback.onRemoved();
            }
            statusMap.remove(each);
        }
        save(statusMap);
    }

    public synchronized void setStatus(String episodeId, DownloadStatus downloadStatus) {
        if (episodeId.isEmpty()) {
            return;
        }
        statusMap.put(episodeId, downloadStatus);
        save(statusMap);
    }

    public DownloadStatus getStatus(String episodeId) {
        return statusMap.get(episodeId);
    }

    public String getFirstIdleId() {
        // Returns the first IDLE id the visitor reaches in map order.
        return new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status == DownloadStatus.IDLE;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) { }
        }.findFirst(statusMap);
    }

    public String setDownloadingStatus(final DownloadStatus status) {
        // Every DOWNLOADING entry is switched to status and saved; the returned id is the last one
        // switched, because each visit overwrites the holder.
        final ValueHolder<String> episodeId = new ValueHolder<>();
        new StatusVisitor() {
            @Override
            public boolean matches(String key, DownloadStatus downloadStatus) {
                return downloadStatus == DownloadStatus.DOWNLOADING;
            }

            @Override
            public void visit(String id, DownloadStatus downloadStatus) {
                episodeId.setValue(id);
                setStatus(id, status);
            }
        }.visitAll(statusMap);
        return episodeId.getValue();
    }

    public int getCount() {
        return statusMap.size();
    }

    public boolean hasDownloading() {
        String id = new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status == DownloadStatus.DOWNLOADING;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) { }
        }.findFirst(statusMap);
        // An empty id from findFirst means that no entry is DOWNLOADING.
        return !id.isEmpty();
    }

    public boolean hasWifiOnly() {
        String id = new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status == DownloadStatus.WIFI_ONLY;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) { }
        }.findFirst(statusMap);
        return !id.isEmpty();
    }

    public int countDownloaded() {
        final ValueHolder<Integer> count = new ValueHolder<>(0);
        new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status == DownloadStatus.DOWNLOADED;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) {
                count.setValue(count.getValue() + 1);
            }
        }.visitAll(statusMap);
        return count.getValue();
    }

    public void pauseEpisode(Episode episode) {
        setStatus(episode.id, DownloadStatus.PAUSE);
    }

    public void pauseAll() {
        // Every status except DOWNLOADED, FAIL and WIFI_ONLY becomes PAUSE, including IDLE and
        // GEO_PAUSE entries.
        new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status != DownloadStatus.DOWNLOADED
                    && status != DownloadStatus.FAIL
                    && status != DownloadStatus.WIFI_ONLY;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) {
                setStatus(episodeId, DownloadStatus.PAUSE);
            }
        }.visitAll(statusMap);
    }

    public void geoPauseAll() {
        // Selects the same entries as pauseAll, but sets them to GEO_PAUSE.
        new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status != DownloadStatus.DOWNLOADED
                    && status != DownloadStatus.FAIL
                    && status != DownloadStatus.WIFI_ONLY;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) {
                setStatus(episodeId, DownloadStatus.GEO_PAUSE);
            }
        }.visitAll(statusMap);
    }


    public void resetUnfinished() {
        // Every entry that is not DOWNLOADED, including FAIL, WIFI_ONLY and TITLE_INVALID ones,
        // goes back to IDLE.
        new StatusVisitor() {
            @Override
            public boolean matches(String episodeId, DownloadStatus status) {
                return status != DownloadStatus.DOWNLOADED;
            }

            @Override
            public void visit(String episodeId, DownloadStatus status) {
                setStatus(episodeId, DownloadStatus.IDLE);
            }
        }.visitAll(statusMap);
    }
}
