package app.registry;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

public class LoadPathCache {
    /**
     * Every read and write of this map synchronizes on the map itself.
     */
    private final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new ArrayMap<>();
    // 重複使用的查詢 key
    private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();
    // 預設空 list 的 LoadPath
    private static final LoadPath<?, ?, ?> emptyPath = new LoadPath<>(Object.class, Object.class,
            Object.class, Collections.singletonList(new DecodePath<>(Object.class, Object.class,
            Object.class, Collections.emptyList(), new UnitTranscoder<>(), null)), null);

    /**
     * Returns the cached {@link LoadPath} for the given classes, or {@code null} if no
     * value is cached.
     * <p>
     * <p> Note - this method will return {@code null} if no {@link LoadPath} was previously
     * cached for the given classes, but will return an empty {@link LoadPath} if an empty
     * {@link LoadPath} was cached for the given classes. Callers can check if the returned
     * {@link LoadPath} is empty using {@link #isEmptyPath(LoadPath)}.
     *
     * @param dataClass     The data class the resource was decoded from.
     * @param resourceClass The resource class that was decoded.
     * @param transcodeClass The resource class that will be transcoded to.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
            Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        // The key is mutated in place here and only handed back for reuse after the lookup, so two
        // threads never share one key instance.
        MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
        LoadPath<Data, TResource, Transcode> result;
        synchronized (cache) {
            result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
        }
        // Later calls reuse this key. put never stores it, because the map keeps its key and a
        // reused key would change under it.
        reusableKey.set(key);
        return result;
    }

    /**
     * Returns {@code true} if the given {@link LoadPath} is a {@link LoadPath}
     * that was previously cached to avoid searching for a valid {@link LoadPath} again.
     *
     * @param path A {@link LoadPath}, possibly null.
     */
    public boolean isEmptyPath(@Nullable LoadPath<?, ?, ?> path) {
        return emptyPath.equals(path);
    }

    /**
     * Caches the given {@link LoadPath} for the given data and resource classes.
     *
     * @param dataClass     The data class the resource was decoded from.
     * @param resourceClass The resource class that was decoded.
     * @param result        The {@link LoadPath} for the given resource and data classes or {@code null} if no load
     *                      path exists for the given classes.
     */
    public void put(
            Class<?> dataClass,
            Class<?> resourceClass,
            Class<?> transcodeClass,
            @Nullable LoadPath<?, ?, ?> result) {
        synchronized (cache) {
            // A null result is stored as the shared emptyPath sentinel. get can then tell
            // "searched, nothing found" (sentinel) apart from "never searched" (null).
            cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass),
                    result == null ? emptyPath : result);
        }
    }

    private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // getAndSet(null) hands the spare key to at most one caller. Any concurrent caller finds
        // null and allocates its own key.
        MultiClassKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new MultiClassKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }
}
