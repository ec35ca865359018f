/*
 * Stores offline episodes in a private SharedPreferences file, one Gson JSON string per episode
 * id. insert adds or overwrites a single episode, and saveTitles rebuilds the whole store from a
 * titles map.
 */
package offline.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The offline episodes by id, each kept as JSON in the "OfflineDatabase" preferences.
 */
public class OfflineDatabase {
    private final SharedPreferences preferences;

    public OfflineDatabase(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("OfflineDatabase", Context.MODE_PRIVATE);
    }

    public void insert(Episode episode) {
        // A stored episode with the same id is replaced. apply writes to disk in the background.
        preferences.edit().putString(episode.id, new Gson().toJson(episode)).apply();
    }

    /**
     * Replaces the whole record with the episodes of these titles.
     */
    public void saveTitles(Map<String, Title> titles) {
        // On commit, an editor's clear runs before its puts whatever their order, so the episodes
        // put below survive. An empty map leaves the store empty.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Title title : titles.values()) {
            for (Serial serial : title.serials) {
                for (Episode episode : serial.episodes) {
                    // When two episodes share an id, the one visited later wins.
                    editor.putString(episode.id, new Gson().toJson(episode));
                }
            }
        }
        editor.apply();
    }
}
