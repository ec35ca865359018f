package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.model.ModelLoader;

public class ModelLoaderRegistry {
    /**
     * bucketNames is the search order. A name can be listed here with no entry in buckets when it
     * came only from setBucketPriorityList.
     */
    private final List<String> bucketNames = new ArrayList<>();
    private final Map<String, List<Entry<?, ?>>> buckets = new HashMap<>();

    @NonNull
    private synchronized List<Entry<?, ?>> getOrCreateBucket(@NonNull String bucketName) {
        // Names stay unique. A bucket keeps its first position even if more loaders are appended
        // to it later.
        if (!bucketNames.contains(bucketName)) {
            bucketNames.add(bucketName);
        }
        List<Entry<?, ?>> bucket = buckets.get(bucketName);
        if (bucket == null) {
            bucket = new ArrayList<>();
            buckets.put(bucketName, bucket);
        }
        return bucket;
    }

    public synchronized <T, R> void append(@NonNull String bucketName, @NonNull ModelLoader<T, R> factory,
                           @NonNull Class<T> modelClass, @NonNull Class<R> resourceClass) {
        Entry<T, R> entry = new Entry<>(modelClass, resourceClass, factory);
        List<Entry<?, ?>> bucket = getOrCreateBucket(bucketName);
        bucket.add(entry);
    }

    @NonNull
    public synchronized <T, R> List<ModelLoader<T, R>> getModelLoaders(
            @NonNull Class<T> modelClass, @NonNull Class<R> resourceClass) {
        List<ModelLoader<T, R>> result = new ArrayList<>();
        // Results come in bucket priority order, then in append order within each bucket.
        for (String bucket : bucketNames) {
            List<Entry<?, ?>> entries = buckets.get(bucket);
            // The name may be a priority name with no loader appended yet.
            if (entries == null) {
                continue;
            }

            for (Entry<?, ?> entry : entries) {
                if (entry.handles(modelClass, resourceClass)) {
                    @SuppressWarnings("unchecked")
                    Entry<T, R> castEntry = (Entry<T, R>) entry;
                    result.add(castEntry.loader);
                }
            }
        }

        return result;
    }

    @NonNull
    public synchronized <T, R> List<Class<R>> getResourceClasses(
            @NonNull Class<T> modelClass, @NonNull Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();

        for (String bucket : bucketNames) {
            List<Entry<?, ?>> entries = buckets.get(bucket);
            if (entries == null) {
                continue;
            }

            for (Entry<?, ?> entry : entries) {
                // Each resource class is reported once, at the position of its first match.
                if (entry.handles(modelClass, resourceClass)
                        && !result.contains(entry.resourceClass)) {
                    @SuppressWarnings("unchecked")
                    Class<R> castResourceClass = (Class<R>) entry.resourceClass;
                    result.add(castResourceClass);
                }
            }
        }

        return result;
    }

    /**
     * Sets the overall relative priority of multiple buckets containing model loaders, ensuring priority is
     * enforced across all model loaders within each bucket. Model loaders which are not contained within a
     * bucket specified in the priority list retain their original order, but have lower priority than model
     * loaders contained in configured buckets.
     */
    public synchronized void setBucketPriorityList(@NonNull List<String> buckets) {
        // Listed buckets come first in the given order, followed by the remaining old buckets in
        // their old relative order. For example, old [a, b, c] with the new list [c, x] gives [c,
        // x, a, b].
        List<String> previousModelLoaderBuckets = new ArrayList<>(this.bucketNames);
        this.bucketNames.clear();
        for (String bucket : buckets) {
            this.bucketNames.add(bucket);
        }
        for (String bucket : previousModelLoaderBuckets) {
            if (!buckets.contains(bucket)) {
                this.bucketNames.add(bucket);
            }
        }
    }

    private static class Entry<T, R> {
        private final Class<T> dataClass;
        final Class<R> resourceClass;
        final ModelLoader<T, R> loader;

        public Entry(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass,
                     ModelLoader<T, R> loader) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.loader = loader;
        }

        /**
         * Returns {@code true} if our data class can handle data of the given data class and the given resource
         * class can handle resources of our resource class.
         *
         * @param dataClass     The model class to load to a resource.
         * @param resourceClass The resource to decode.
         */
        public boolean handles(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
            // The two checks point in opposite directions. The registered model class must be a
            // supertype of the requested one. The requested resource class must be a supertype of
            // the registered one. For example, an entry (Object, Bitmap) matches a request
            // (String, Object).
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
