/*
 * Persists playback progress records as Gson JSON strings in a private SharedPreferences file. One
 * key holds a string set of records and another holds the single most recent record. addLastPlayed
 * keeps one entry per title id by first calling removeLastPlayedById, which parses every stored
 * string, and then adding the new JSON. All writes use apply(), so they update the in-memory
 * preferences at once and reach disk asynchronously.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.belvodex.kktv.sharelibrary.library.model.player.UpdateLastPlayed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LastPlayedStorage {
    private SharedPreferences preferences;

    private Context context = null;

    public LastPlayedStorage(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(LastPlayedStorage.class.getName(), Context.MODE_PRIVATE);
    }

    public void clearAll() {
        this.preferences.edit().remove("LATEST_LAST_PLAYED").apply();
        this.preferences.edit().remove("LAST_PLAYED").apply();
    }

    /**
     * Returns the set the preferences hold, not a copy, so callers that edit entries must copy it
     * first, as removeLastPlayedById does.
     */
    public Set getLastPlayed() {
        return this.preferences.getStringSet("LAST_PLAYED", new HashSet<String>());
    }

    public UpdateLastPlayed getLatestLastPlayed() {
        String json = this.preferences.getString("LATEST_LAST_PLAYED", "");
        // An absent key reads as an empty string and yields null rather than a parse attempt.
        return json.isEmpty() ? null : new Gson().fromJson(json, UpdateLastPlayed.class);
    }

    public void removeLastPlayedById(String titleId) {
        // A copy is needed because the set from getStringSet must not be modified in place.
        Set<String> lastPlayed = new HashSet<>(this.getLastPlayed());
        Iterator<String> iter = lastPlayed.iterator();
        while (iter.hasNext()) {
            String item = iter.next();
            // Every stored entry is parsed, so the cost grows with the number of stored titles.
            UpdateLastPlayed updateLastPlayed = new Gson().fromJson(item, UpdateLastPlayed.class);
            if (updateLastPlayed.getTitle().getId().equals(titleId)) {
                iter.remove();
            }
        }
        this.preferences.edit().putStringSet("LAST_PLAYED", lastPlayed).apply();
    }

    public void clearLatestLastPlayed() {
        this.preferences.edit().remove("LATEST_LAST_PLAYED").apply();
    }

    public void addLastPlayed(UpdateLastPlayed lastPlayed) {
        this.removeLastPlayedById(lastPlayed.getTitle().getId());
        // Rereads after the removal; apply() has already updated the in-memory map, so the removed
        // entry is not seen again here.
        Set<String> lastPlayedSet = new HashSet<>(this.preferences.getStringSet("LAST_PLAYED", new HashSet<String>()));
        lastPlayedSet.add(new Gson().toJson(lastPlayed));
        this.preferences.edit().putStringSet("LAST_PLAYED", lastPlayedSet).apply();
    }

    public void setLatestLastPlayed(UpdateLastPlayed lastPlayed) {
        this.preferences.edit().putString("LATEST_LAST_PLAYED", new Gson().toJson(lastPlayed)).apply();
    }
}
