package offline.data;

import download.SpeedEstimator;

/**
 * Bytes of the episode being downloaded, estimated from its files done (its size times the share of
 * files done), and the speed they come at.
 */
public class DownloadProgress {
    private long bytes = 0;
    private SpeedEstimator speedEstimator = new SpeedEstimator();
    private boolean measuring = false;

    public synchronized void update(int remaining, int total, long size) {
        long done = size * (total - remaining) / total;
        // Each update closes one speed sample (the bytes since the previous update) and opens the next.
        if (measuring) {
            speedEstimator.addBytes(done - bytes);
            speedEstimator.stop();
        }
        speedEstimator.start();
        measuring = true;
        bytes = done;
    }

    public synchronized void reset() {
        bytes = 0;
        speedEstimator = new SpeedEstimator();
        measuring = false;
    }

    public synchronized long getBytes() {
        return bytes;
    }

    /**
     * Bytes per second, at least 1 (callers divide by it).
     */
    public synchronized long getBytesPerSecond() {
        return Math.max(1L, speedEstimator.getSpeed() / 8);
    }
}
