package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.Encoder;

/**
 * Contains all known data {@link Encoder}s allowing consumers to check if there is a
 * {@link Encoder} capable of encoding a given data type.
 */
public class DataEncoderRegistry {
  /**
   * Entries are kept in registration order, and lookup depends on that order.
   */
  private final List<Entry<?>> encoders = new ArrayList<>();

  public synchronized <T> void register(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
    encoders.add(new Entry<>(dataClass, encoder));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <T> Encoder<T> get(@NonNull Class<T> dataClass) {
    // The first entry whose registered class is the same as dataClass or a supertype of it wins,
    // so an earlier broad encoder hides a later, more specific one. Returns null when nothing
    // matches.
    for (Entry<?> entry : encoders) {
      if (entry.handles(dataClass)) {
        return (Encoder<T>) entry.encoder;
      }
    }
    return null;
  }

  private static final class Entry<T> {
    private final Class<T> dataClass;
    final Encoder<T> encoder;

    Entry(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
