/*
 * Wraps a ByteBuffer for Glide's rewinding contract. rewindAndGet resets the position to zero and
 * returns the same buffer, so each reader starts at its first byte. The nested Factory builds one
 * rewinder per buffer for the ByteBuffer class.
 */
package buffer;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.data.DataRewinder;

public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {

    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    @NonNull
    public ByteBuffer rewindAndGet() {
        // Only the position moves; the limit and contents are left as they are.
        buffer.position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
    }

    public static class Factory implements DataRewinder.Factory<ByteBuffer> {

        @Override
        @NonNull
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        @NonNull
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
