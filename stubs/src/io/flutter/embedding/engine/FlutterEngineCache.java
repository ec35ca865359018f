// Stand-in for the Flutter embedding's FlutterEngineCache (Flutter is not served): engines kept by id.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds engines by id in one shared HashMap; unlike the library's cache, it has no remove or
 * clear.
 */
public final class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    private FlutterEngineCache() {}

    @NonNull
    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public boolean contains(@NonNull String engineId) {
        return engines.containsKey(engineId);
    }

    @Nullable
    public FlutterEngine get(@NonNull String engineId) {
        return engines.get(engineId);
    }

    public void put(@NonNull String engineId, @NonNull FlutterEngine engine) {
        engines.put(engineId, engine);
    }
}
