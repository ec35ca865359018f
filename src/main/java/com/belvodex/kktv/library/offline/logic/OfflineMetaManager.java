/*
 * Keeps the offline library's title tree, titles holding serials that hold episodes, in a
 * persisted map keyed by title id, and answers queries over it with EpisodeVisitor walks. Writers
 * merge a title's downloaded or offline-available episodes, prune removed episodes along with
 * emptied serials and titles, and update per-episode progress and expiry, saving the whole map
 * after each change. Episode details such as dashUrl, sizes, progress and expiry are copied in
 * from the App's offline store when episodes are merged or reported as last played. init must run
 * before any query, since titles starts empty.
 */
package com.belvodex.kktv.library.offline.logic;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvodex.kktv.App;
import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed;

import app.ui.label.EpisodeSizeCalculator;
import app.util.TimeFormatter;
import app.util.ValueHolder;
import eventbus.EventBus;
import network.NetworkStatusHelper;
import offline.data.OfflineDatabase;
import offline.visitor.EpisodeVisitor;
import storage.PersistentStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMetaManager extends PersistentStore<LinkedHashMap<String, Title>> {
    private Context context = null;
    private LinkedHashMap<String, Title> titles = new LinkedHashMap<>();
    /**
     * Expiry length of eight dayMillis minus eight hourMillis, counted from the day boundary that
     * isExpired and refreshExpiry compute; with a 24-hour day this is 7 days 16 hours.
     */
    private final Long expiryWindow = TimeFormatter.dayMillis * 8L - TimeFormatter.hourMillis * 8L;
    private EventBus.EventListener playbackListener = new EventBus.EventListener() {
        @Override
        public void onEvent(Object event) {
            // Replaces the stored episode whose id matches the played title's lastPlayed with that
            // lastPlayed object after refreshing its details, and saves at once; within a serial
            // only the first match is replaced.
            if (event instanceof UpdateLastPlayed) {
                final Title playedTitle = ((UpdateLastPlayed) event).getTitle();
                new EpisodeVisitor() {
                    @Override
                    public boolean matches(Title title, Serial serial, Episode episode) {
                        return episode.id.equals(playedTitle.lastPlayed.id);
                    }

                    @Override
                    public void visit(Title title, Serial serial, Episode episode) {
                        for (int i = 0; i < serial.episodes.size(); i++) {
                            if (serial.episodes.get(i).id.equals(playedTitle.lastPlayed.id)) {
                                serial.episodes.set(i, refreshEpisodeDetails(playedTitle.lastPlayed));
                                save(titles);
                                break;
                            }
                        }
                    }
                }.visitAll(titles);
            }
        }
    };

    public interface SaveCallback {
        void onFinished();
    }

    public OfflineMetaManager(Context context) {
        // Persists under its own store key; the bus registration made here is undone only in
        // finalize.
        super(context, "com.belvodex.kktv.library.f.b.p");
        EventBus.Companion.getInstance().register(playbackListener);
        this.context = context.getApplicationContext();
    }

    // Maps the old series type values to the current ones
    private String normalizeSeriesTypes(String data) {
        // Rewrites a top-level title's type MINISERIES to MINI_SERIALS and SERIES to SERIALS and
        // leaves other values alone; text that does not parse as a JSON object, including an empty
        // string, comes back unchanged.
        try {
            final JSONObject json = new JSONObject(data);
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final JSONObject title = json.optJSONObject(keys.next());
                final String type = title.optString("type");
                String normalizedType = "";
                if (type.equals("MINISERIES")) {
                    normalizedType = "MINI_SERIALS";
                } else if (type.equals("SERIES")) {
                    normalizedType = "SERIALS";
                }
                if (!normalizedType.isEmpty()) {
                    title.put("type", normalizedType);
                }
            }
            return json.toString();
        } catch (JSONException ex) {
            return data;
        }
    }

    private Title mergeEpisodes(ArrayList<String> downloaded, Title output, Title input) {
        // input is a copy of output whose episode lists were emptied, and its serials are filled
        // by index from output's. An episode is copied as it is when its id is in downloaded;
        // otherwise it is added with refreshed details if the offline store reports it available.
        // Order follows output's episodes, and an id listed twice in downloaded adds the episode
        // twice.
        for (int s = 0; s < output.serials.size(); s++) {
            for (Episode each : output.serials.get(s).episodes) {
                for (String id : downloaded) {
                    if (each.id.equals(id)) {
                        input.serials.get(s).episodes.add(each);
                    }
                }
                if (!input.serials.get(s).episodes.contains(each) && App.Companion.getOffline().isAvailable(each.id)) {
                    input.serials.get(s).episodes.add(refreshEpisodeDetails(each));
                }
            }
        }
        return input;
    }

    private void removeEpisodesFromTitle(ArrayList<String> ids, Title title) {
        for (Serial serial : title.serials) {
            // Matches are collected first and removed after the loop, because removing from
            // serial.episodes while iterating it would break the iteration.
            ArrayList<Episode> removed = new ArrayList<>();
            for (Episode episode : serial.episodes) {
                if (ids.contains(episode.id)) {
                    removed.add(episode);
                }
            }
            serial.episodes.removeAll(removed);
        }
    }

    private void removeEmptySerials(Title title) {
        // Uses the same collect-then-remove pattern, dropping each serial that has no episodes
        // left.
        ArrayList<Serial> removed = new ArrayList<>();
        for (Serial serial : title.serials) {
            if (serial.episodes.isEmpty()) {
                removed.add(serial);
            }
        }
        title.serials.removeAll(removed);
    }

    @Override protected Type getType() {
        return new TypeToken<LinkedHashMap<String, Title>>() {}.getType();
    }

    @Override protected LinkedHashMap<String, Title> createDefault() {
        return new LinkedHashMap<>();
    }

    @Override protected void finalize() throws Throwable {
        super.finalize();
        EventBus.Companion.getInstance().unregister(playbackListener);
    }

    @Override public void init() {
        // Loads the stored titles and writes the same set into OfflineDatabase.
        titles = loadTitles();
        new OfflineDatabase(context).saveTitles(titles);
    }

    protected LinkedHashMap<String, Title> loadTitles() {
        String json = readRaw();
        // migrate series types
        json = normalizeSeriesTypes(json);

        // Normalization runs before this check; an empty stored string passes through it unchanged
        // and yields a new empty map.
        if (json.isEmpty()) {
            return createDefault();
        }
        return new Gson().fromJson(json, getType());
    }

    private Episode refreshEpisodeDetails(Episode episode) {
        // Overwrites the given episode's dashUrl, still, sizes, progress and expiredAt with the
        // offline store's copy of the same id and returns that same object, so callers holding it
        // see the change.
        final Episode refresh = App.Companion.getOffline().getEpisode(episode.id);
        episode.dashUrl = refresh.dashUrl;
        episode.still = refresh.still;
        episode.sizes = refresh.sizes;
        episode.progress = refresh.progress;
        episode.expiredAt = refresh.expiredAt;
        return episode;
    }

    /*
     * Find the N-th episode in all titles
     */
    public Episode getEpisodeAt(final int position) {
        // The counter drops by one for each visited episode, and the first episode that takes it
        // below zero is returned: position 0 gives the first episode and position 2 the third,
        // across all titles in visiting order.
        final ValueHolder<Integer> pos = new ValueHolder<>(position);
        return new EpisodeVisitor() {
            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                pos.setValue(pos.getValue() - 1);
                return pos.getValue() < 0;
            }

            @Override public void visit(Title title, Serial serial, Episode episode) { }
        }.findEpisode(titles);
    }

    public Episode findEpisode(final String episodeId) {
        return new EpisodeVisitor() {
            @Override
            public boolean matches(Title title, Serial serial, Episode episode) {
                return episode.id.equals(episodeId);
            }

            @Override
            public void visit(Title title, Serial serial, Episode episode) { }
        }.findEpisode(titles);
    }

    /**
     * Returns the title that contains the episode, using the same id match as findEpisode.
     */
    public Title findTitleByEpisodeId(final String episodeId) {
        return new EpisodeVisitor() {
            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                return episode.id.equals(episodeId);
            }

            @Override public void visit(Title title, Serial serial, Episode episode) { }
        }.findTitle(titles);
    }

    public synchronized void updateTitle(ArrayList<String> downloaded, Title title, SaveCallback callback) {
        // A Gson round trip gives a detached copy whose episode lists are emptied, so the stored
        // title keeps title's fields while mergeEpisodes rebuilds its episodes; the entry for
        // title.getId() is replaced and saved, and then the callback, if any, is told.
        String json = new Gson().toJson(title, Title.class);
        Title tempTitle = new Gson().fromJson(json, Title.class);
        for (Serial eachSerial : tempTitle.serials) {
            eachSerial.episodes.clear();
        }
        titles.put(title.getId(), mergeEpisodes(downloaded, title, tempTitle));
        save(titles);
        if (callback != null) {
            callback.onFinished();
        }
    }

    public synchronized void removeEpisodes(ArrayList<String> ids) {
        // An explicit iterator lets titles left with no serials be removed during the walk; the
        // map is saved once at the end, even when nothing changed.
        Iterator<Title> iterator = titles.values().iterator();
        while (iterator.hasNext()) {
            Title title = iterator.next();
            removeEpisodesFromTitle(ids, title);
            removeEmptySerials(title);
            if (title.serials.isEmpty()) {
                iterator.remove();
            }
        }
        save(titles);
    }

    public boolean isExpired(Episode episode) {
        // An episode counts as expired when its expiry has passed or lies beyond today's boundary
        // plus expiryWindow. With a 24-hour dayMillis, at 10:00 UTC on day D the limit is D 00:00
        // plus 7 days 16 hours, so an expiredAt at or before 10:00 is expired, and so is one later
        // than that limit.
        long date = System.currentTimeMillis();
        long startOfToday = date - (date % TimeFormatter.dayMillis);
        long expiryTime = episode.expiredAt;
        return (expiryTime <= date || expiryTime > startOfToday + expiryWindow);
    }

    public ArrayList<Episode> getAllEpisodes() {
        final ArrayList<Episode> episodes = new ArrayList<>();
        new EpisodeVisitor() {
            @Override public void visit(Title title, Serial serial, Episode episode) {
                episodes.add(episode);
            }

            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                return true;
            }
        }.visitAll(titles);
        return episodes;
    }

    public ArrayList<String> getAllEpisodeIds() {
        final ArrayList<String> ids = new ArrayList<>();
        new EpisodeVisitor() {
            @Override public void visit(Title title, Serial serial, Episode episode) {
                ids.add(episode.id);
            }

            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                return true;
            }
        }.visitAll(titles);
        return ids;
    }

    public long getTotalSize() {
        final ValueHolder<Long> total = new ValueHolder<>(0L);
        new EpisodeVisitor() {
            @Override public void visit(Title title, Serial serial, Episode episode) {
                EpisodeSizeCalculator calculator = new EpisodeSizeCalculator(episode);
                // Adds each episode's full size scaled by its progress percent, multiplying before
                // dividing so that integer division loses less: 1,000,000 bytes at progress 40 add
                // 400,000.
                total.setValue(total.getValue() + calculator.calculate() * episode.progress / 100L);
            }

            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                return true;
            }
        }.visitAll(titles);
        return total.getValue();
    }

    public void updateProgress(final String episodeId, final int progress) {
        // Sets progress on every episode with that id, and saves even when none matched.
        new EpisodeVisitor() {
            @Override public boolean matches(Title title, Serial serial, Episode episode) {
                return episode.id.equals(episodeId);
            }

            @Override public void visit(Title title, Serial serial, Episode episode) {
                episode.progress = progress;
            }
        }.visitAll(titles);
        save(titles);
    }

    /*
     * Refreshes the expiry of the given episode when it has expired
     * and the device is online
     */
    public void refreshEpisodeExpiry(String episodeId) {
        // Only episodes with this id that are expired while the device is online are visited;
        // refreshExpiry checks both conditions again, and the map is saved either way.
        new EpisodeVisitor() {
            @Override
            public boolean matches(Title title, Serial serial, Episode episode) {
                return episode.id.equals(episodeId) && isExpired(episode) && NetworkStatusHelper.getInstance().isOnline();
            }

            @Override
            public void visit(Title title, Serial serial, Episode episode) {
                refreshExpiry(episode);
            }
        }.visitAll(titles);
        save(titles);
    }

    private void refreshExpiry(Episode episode) {
        // Sets expiry to today's boundary plus expiryWindow, which is exactly the upper limit
        // isExpired accepts, so the episode reads as valid until the clock reaches that time.
        if (isExpired(episode) && NetworkStatusHelper.getInstance().isOnline()) {
            final long date = System.currentTimeMillis();
            final long utcStartTime = date - date % TimeFormatter.dayMillis;
            episode.expiredAt = utcStartTime + expiryWindow;
        }
    }
}
