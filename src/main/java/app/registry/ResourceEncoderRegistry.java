/*
 * Keeps ResourceEncoders in registration order and returns the first one whose registered class is
 * the requested class or a supertype of it. Both public methods synchronize on the registry
 * instance, so registration and lookup can run on different threads.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceEncoder;

/**
 * Contains all known resource {@link ResourceEncoder}s allowing consumers to check if there is a
 * {@link ResourceEncoder} capable of encoding a given resource type.
 */
public class ResourceEncoderRegistry {
  private final List<Entry<?>> encoders = new ArrayList<>();

  public synchronized <Z> void register(@NonNull Class<Z> resourceClass, @NonNull ResourceEncoder<Z> encoder) {
    encoders.add(new Entry<>(resourceClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <Z> ResourceEncoder<Z> get(@NonNull Class<Z> resourceClass) {
    int size = encoders.size();
    // The first match wins, so an encoder registered for Object shadows any more specific ones
    // added after it. When nothing matches, null is returned.
    for (int i = 0; i < size; i++) {
      Entry<?> entry = encoders.get(i);
      if (entry.handles(resourceClass)) {
        return (ResourceEncoder<Z>) entry.encoder;
      }
    }
    return null;
  }

  private static final class Entry<T> {
    private final Class<T> dataClass;
    final ResourceEncoder<T> encoder;

    Entry(@NonNull Class<T> dataClass, @NonNull ResourceEncoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    boolean handles(@NonNull Class<?> dataClass) {
      // True when the requested class is the stored class or a subclass of it: a stored Drawable
      // handles BitmapDrawable, but a stored BitmapDrawable does not handle Drawable.
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
