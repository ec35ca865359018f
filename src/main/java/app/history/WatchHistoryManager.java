/*
 * Records how far a user has watched each title and reports it to the server with
 * LastPlayedRequest, holding on to progress that the server has not yet confirmed. recordProgress
 * updates the episode inside the Title, notifies the listener, posts an UpdateLastPlayed on the
 * EventBus, saves it to LastPlayedStorage once init has run, adds it to failedRequests and calls
 * reportPlayed. pendingRequests marks titles with a request in flight, and failedRequests holds
 * unconfirmed entries, which retryPending sends again. Both maps are keyed by title id, so newer
 * progress for a title replaces the older entry. init reloads stored entries and reports them
 * again.
 */
package app.history;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed;
import com.belvodex.kktv.sharelibrary.library.player.AbstractPlayer;

import api.HttpRequest;
import api.ApiError;
import eventbus.EventBus;
import app.media.EpisodeLocator;
import account.AccountSession;
import network.NetworkStatusHelper;
import playback.request.LastPlayedRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WatchHistoryManager {

    private LastPlayedStorage store = null;

    private volatile static WatchHistoryManager instance;

    private ConcurrentHashMap<String, UpdateLastPlayed> pendingRequests = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, UpdateLastPlayed> failedRequests = new ConcurrentHashMap<>();
    private UpdateLastPlayed lastPlayed = null;

    private boolean storeEnabled = false;

    private HistoryListener listener;

    public static WatchHistoryManager getInstance() {
        if (instance == null) {
            instance = new WatchHistoryManager();
        }
        return instance;
    }


    private void reportPlayed(UpdateLastPlayed item) {
        // A title that already has a request in flight is skipped, so one title never has two
        // requests at once.
        if (!this.pendingRequests.containsKey(item.getTitle().getId())) {
            if (NetworkStatusHelper.getInstance().isOnline()
                    && !item.getTitle().getId().isEmpty()) {
                this.pendingRequests.put(item.getTitle().getId(), item);
                LastPlayedRequest request = new LastPlayedRequest(item.getTitle().getId(), item.getTitle().lastPlayed.id,
                        item.getOffset(), item.isComplete(), item.getUpdatedAt());
                request.execute();
                request.setListener(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess() {
                        pendingRequests.remove(item.getTitle().getId());
                        failedRequests.remove(item.getTitle().getId());
                        if (store != null) {
                            store.removeLastPlayedById(item.getTitle().getId());
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        // A timeout or any 5xx code (for example 503 / 100 = 5) only clears the
                        // in-flight mark: the retry count is left alone and the entry stays in
                        // failedRequests and in storage for retryPending.
                        if (error.getCode() == ApiError.ErrorCode.TIME_OUT.getCode() || error.getCode() / 100 == 5) {
                            pendingRequests.remove(item.getTitle().getId());
                        } else {
                            pendingRequests.remove(item.getTitle().getId());
                            // Other errors use up one retry; an entry whose count drops to 0 is
                            // removed from the map and from storage.
                            item.setRetryMaxCount(item.getRetryMaxCount() - 1);
                            if (item.getRetryMaxCount() > 0) {
                                failedRequests.put(item.getTitle().getId(), item);
                                if (storeEnabled && store != null) {
                                    store.addLastPlayed(item);
                                }
                            } else {
                                failedRequests.remove(item.getTitle().getId());
                                if (store != null) {
                                    store.removeLastPlayedById(item.getTitle().getId());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void clearStore() {
        if (this.store != null) {
            this.store.clearAll();
        }
    }

    public WatchHistoryManager init(Context context) {
        this.store = new LastPlayedStorage(context);
        this.storeEnabled = true;
        // Each stored entry goes back into failedRequests and is reported again right away.
        for (String item : (HashSet<String>) this.store.getLastPlayed()) {
            UpdateLastPlayed lastPlayed = new Gson().fromJson(item, UpdateLastPlayed.class);
            this.failedRequests.put(lastPlayed.getTitle().getId(), lastPlayed);
            this.reportPlayed(lastPlayed);
        }

        this.lastPlayed = this.store.getLatestLastPlayed();
        if (this.lastPlayed != null) {
            // The stored latest record is kept only while its title is still unconfirmed;
            // otherwise it is cleared.
            if (!failedRequests.containsKey(this.lastPlayed.getTitle().getId())) {
                this.store.clearLatestLastPlayed();
                this.lastPlayed = null;
            }
        }

        return this;
    }

    public synchronized void updatePlayback(Title title, Episode episode) {
        // With no player, recordProgress uses episode.endOffset as the position, so the episode is
        // always marked complete.
        recordProgress(title, episode, null);
    }

    public void onPlayerStateChanged(AbstractPlayer.PlayerState state, AbstractPlayer.PlayerState oldState, Title title, Episode episode, AbstractPlayer player) {
        // Any change out of INITIALIZING is ignored, and after that only PLAYING and PAUSED record
        // progress.
        if (oldState == AbstractPlayer.PlayerState.INITIALIZING) {
            return;
        }

        switch (state) {
            case PLAYING:
            case PAUSED:
                recordProgress(title, episode, player);
                break;
        }
    }

    public void retryPending() {
        for (Map.Entry<String, UpdateLastPlayed> item : this.failedRequests.entrySet()) {
            UpdateLastPlayed lastPlayed = item.getValue();
            if (!this.pendingRequests.containsKey(lastPlayed.getTitle().getId())) {
                this.reportPlayed(lastPlayed);
            }
        }
    }

    public WatchHistoryManager setListener(HistoryListener listener) {
        this.listener = listener;
        return this;
    }

    public void recordProgress(Title title, Episode episode, @Nullable AbstractPlayer player) {
        if (title == null || episode == null || AccountSession.getSharedInstance().isGuest()) {
            return;
        }

        if (player != null) {
            // A player that is not yet ready gives no position worth recording.
            if (player.getState() == AbstractPlayer.PlayerState.UNKNOWN || player.getState() == AbstractPlayer.PlayerState.INITIALIZING) {
                return;
            }
        }

        // Example: with no player and endOffset 1200, the position is 1200, which is at least
        // 1200, so isComplete becomes true.
        long position = player == null ? episode.endOffset : player.getPosition();
        EpisodeLocator locator = new EpisodeLocator(title, episode);
        if (position >= 0 && locator.isValid()) {
            boolean isComplete = false;
            if (position >= episode.endOffset) {
                isComplete = true;
            }

            long updatedAt = System.currentTimeMillis();
            // Updates the matching episode inside title.serials, which may be a different object
            // from the episode argument, and makes it title.lastPlayed before the title is cloned,
            // so the report carries the new state.
            Episode _episode = title.serials.get(locator.getSerialIndex()).episodes.get(locator.getEpisodeIndex());
            _episode.isComplete = isComplete;
            _episode.offset = position;
            _episode.updateAt = updatedAt;

            title.lastPlayed = _episode;
            if (this.listener != null) {
                this.listener.onEpisodeUpdated(_episode);
            }

            try {
                UpdateLastPlayed item = new UpdateLastPlayed()
                        .setTitle(title.clone())
                        .setOffset(position)
                        .setComplete(isComplete)
                        .setUpdatedAt(updatedAt);
                EventBus.Companion.getInstance().post(item);
                this.lastPlayed = item;
                if (this.storeEnabled && this.store != null) {
                    this.store.setLatestLastPlayed(item);
                    this.store.addLastPlayed(item);
                }

                // The entry is put into failedRequests before sending and is removed only by a
                // success or when its retries run out.
                failedRequests.put(item.getTitle().getId(), item);
                this.reportPlayed(item);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    public interface HistoryListener {
        void onEpisodeUpdated(Episode episode);
    }
}
