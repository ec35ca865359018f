package buffer;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import n.e_2;

/**
 * Hands out the same buffer each time, reset to the start.
 */
public class ByteBufferRewinder implements e_2<ByteBuffer> {

    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    @NonNull
    public ByteBuffer a() {
        // Only the position is reset. Limit and contents stay as they are.
        buffer.position(0);
        return buffer;
    }

    /**
     * Nothing to release.
     */
    @Override
    public void b() {
    }

    /**
     * Builds rewinders for ByteBuffer data.
     */
    public static class Factory implements e_2.a_2<ByteBuffer> {

        @Override
        @NonNull
        public Class<ByteBuffer> a() {
            return ByteBuffer.class;
        }

        @Override
        @NonNull
        public e_2<ByteBuffer> b(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
