/*
 * Keeps a persisted queue of episode ids whose playback position still has to reach the server,
 * and drains it from the front one request at a time. processNext sends the head entry's offset,
 * completion flag and update time in a LastPlayedRequest; after success it removes and saves that
 * id, then moves on. A login event restarts the drain. init must load the queue before processNext
 * runs.
 */
package com.belvodex.kktv.library.offline.logic;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.belvodex.kktv.App;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact;

import api.ApiError;
import api.HttpRequest;
import app.util.AppUtils;
import eventbus.EventBus;
import network.AccountEvents;
import network.NetworkStatusHelper;
import playback.request.LastPlayedRequest;
import storage.PersistentStore;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This model manages the synchronization to server
 */
public class OfflineRecordManager extends PersistentStore<ArrayList<String>> {
    private ArrayList<String> pendingIds = new ArrayList<>();
    private LastPlayedRequest syncRequest;
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override public void onEvent(Object event) {
            if (event instanceof AccountEvents.LoginEvent) {
                processNext();
            }
        }
    };

    public OfflineRecordManager(Context context) {
        super(context, "com.belvodex.kktv.library.f.b.aa");
        EventBus.Companion.getInstance().register(eventListener);
    }

    @Override protected Type getType() {
        return new TypeToken<ArrayList<String>>() {}.getType();
    }

    @Override protected void finalize() throws Throwable {
        super.finalize();
        EventBus.Companion.getInstance().unregister(eventListener);
    }

    @Override protected ArrayList<String> createDefault() {
        return new ArrayList<>();
    }

    @Override public void init() {
        pendingIds = load();
    }

    public synchronized void processNext() {
        // Nothing is sent while offline or with an empty queue; a failed request leaves its id at
        // the head, so the next call retries it.
        if (pendingIds.isEmpty() || !NetworkStatusHelper.getInstance().isOnline()) {
            return;
        }
        // Releases the previous request before it is replaced.
        AppUtils.release(syncRequest);
        final String id = pendingIds.get(0);
        final Episode episode = App.Companion.getOffline().getEpisode(id);
        final TitleCompact title = App.Companion.getOffline().getTitle(id);
        // An id whose episode or title is no longer in the offline store is dropped and saved
        // without a request, and the drain stops there until the next call.
        if (title.getId().isEmpty() || episode.id.isEmpty()) {
            pendingIds.remove(id);
            save(pendingIds);
            return;
        }
        syncRequest = new LastPlayedRequest(title.getId(), episode.id, episode.offset, episode.isComplete, episode.updateAt);
        syncRequest.setListener(new HttpRequest.Listener() {
            @Override public void onSuccess() {
                pendingIds.remove(id);
                save(pendingIds);
                processNext();
            }

            @Override public void onError(ApiError error) { }
        });
        syncRequest.execute();
    }
}
