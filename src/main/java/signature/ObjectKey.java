/*
 * Wraps a non-null object as a Glide Key. Its equality and hash come from the object's equals and
 * hashCode, and its disk-cache digest comes from the object's toString.
 */
package signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.util.Preconditions;

/**
 * A {@link Key} that updates the digest with the toString of an object.
 */
public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(@NonNull Object object) {
        // A null argument throws NullPointerException here rather than later in the digest or
        // equals.
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        // CHARSET is the UTF-8 charset inherited from Key, so the digest input is the UTF-8 bytes
        // of the object's text.
        digest.update(object.toString().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return this.object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{"
                + "object=" + object
                + '}';
    }

}
