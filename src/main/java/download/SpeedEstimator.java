/*
 * Estimates download speed in bits per second over the most recent one second of measured time.
 * Each network load wraps its transfer in start and stop and reports bytes through addBytes. stop
 * turns the bytes counted since the previous stop into a sample, trims the oldest samples to fit
 * the window and recomputes the speed. Every method is synchronized, so threads can share one
 * instance.
 */
package download;

import java.util.LinkedList;

public class SpeedEstimator {
    private long startTime;
    private LinkedList<Sample> samples = new LinkedList<>();
    private final long windowNanos = 1000000000L;
    private long windowElapsed = 0L;
    private long windowBytes = 0L;
    private long pendingBytes = 0L;
    private long speed = 0L;
    private int openCount = 0;

    public synchronized void start() {
        if (this.openCount == 0) {
            // Only the first of several overlapping measurements sets the clock; later starts
            // reuse it.
            this.startTime = System.nanoTime();
        }
        this.openCount++;
    }

    public synchronized void stop() {
        long nanos = System.nanoTime();
        long delta = nanos - this.startTime;
        this.samples.add(new Sample(this.pendingBytes, delta));
        this.windowBytes += this.pendingBytes;
        this.windowElapsed += delta;
        this.openCount--;
        // The next stop measures from this point, so overlapping calls split the time between them
        // instead of counting it twice.
        this.startTime = nanos;
        this.pendingBytes = 0L;
        // Trim the oldest samples so that only the last window of time is counted
        while (this.windowElapsed > this.windowNanos) {
            long overflow = this.windowElapsed - this.windowNanos;
            Sample first = this.samples.getFirst();
            long dt = first.nanos;
            long db;
            if (dt > overflow) {
                // Removes the overflow in proportion: a 0.5 s sample of 500 bytes with 0.2 s of
                // overflow loses 200 bytes and becomes 300 bytes over 0.3 s.
                db = (first.bytes * overflow) / dt;
                first.bytes -= db;
                first.nanos -= overflow;
            } else {
                db = first.bytes;
                this.samples.pollFirst();
                overflow = dt;
            }
            this.windowBytes -= db;
            this.windowElapsed -= overflow;
        }
        // Multiplying by 8e9 turns bytes per nanosecond into bits per second: 125,000 bytes over
        // one second gives 1,000,000.
        this.speed = (this.windowBytes * 8000000000L) / this.windowElapsed;
    }

    /**
     * Bits per second over the last window.
     */
    public synchronized long getSpeed() {
        return this.speed;
    }

    public synchronized void addBytes(long bytes) {
        this.pendingBytes += bytes;
    }

    private class Sample {
        public long bytes;
        public long nanos;

        Sample(long bytes, long nanos) {
            this.bytes = bytes;
            this.nanos = nanos;
        }
    }
}
