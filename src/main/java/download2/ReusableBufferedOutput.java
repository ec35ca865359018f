/*
 * Buffers writes in a fixed array in front of an OutputStream that setOutput can swap, so one
 * buffer serves many files.
 */
package download2;

import java.io.IOException;
import java.io.OutputStream;

public class ReusableBufferedOutput {
    protected byte[] buffer;
    protected int count;
    private OutputStream output;

    public ReusableBufferedOutput(OutputStream outputStream, int bufferSize) {
        this.output = outputStream;
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.buffer = new byte[bufferSize];
    }

    private void flushBuffer() throws IOException {
        if (this.count > 0) {
            this.output.write(this.buffer, 0, this.count);
            this.count = 0;
        }
    }

    public void close() throws IOException {
        // Flushes before closing so buffered bytes reach the stream; setOutput makes the object
        // usable again afterwards.
        flush();
        this.output.close();
    }

    public synchronized void flush() throws IOException {
        flushBuffer();
        this.output.flush();
    }

    public void setOutput(OutputStream outputStream) {
        this.output = outputStream;
        // Bytes still buffered for the old stream are dropped, not written.
        this.count = 0;
    }

    public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        // Chunks at least as large as the buffer bypass it
        if (length >= this.buffer.length) {
            flushBuffer();
            this.output.write(bytes, offset, length);
            return;
        }
        // Flushes first when the chunk will not fit in the free space: with a 10-byte buffer
        // holding 7, a 5-byte write flushes 7 and leaves 5 buffered.
        if (length > this.buffer.length - this.count) {
            flushBuffer();
        }
        System.arraycopy(bytes, offset, this.buffer, this.count, length);
        this.count += length;
    }
}
