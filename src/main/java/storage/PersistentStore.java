package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * One value kept as JSON in its own SharedPreferences file, named by the store. The constructor
 * loads nothing: init() loads (the subclasses' field initialisers run after this constructor and
 * would overwrite a value loaded here).
 */
public abstract class PersistentStore<T> {
    private static final String KEY = "data";

    private final SharedPreferences preferences;

    public PersistentStore(Context context, String name) {
        this.preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected abstract Type getType();

    protected abstract T createDefault();

    public abstract void init();

    /**
     * The stored JSON, or "" when nothing was saved.
     */
    protected String readRaw() {
        return preferences.getString(KEY, "");
    }

    protected T load() {
        String json = readRaw();
        if (json.isEmpty()) {
            return createDefault();
        }
        return new Gson().fromJson(json, getType());
    }

    protected synchronized void save(T value) {
        preferences.edit().putString(KEY, new Gson().toJson(value, getType())).apply();
    }
}
