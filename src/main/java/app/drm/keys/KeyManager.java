/*
 * Starts and stops one background key-acquisition run: start2 spins up a worker thread with a
 * KeyManagerHandler and hands it the request, and stop blocks until the worker has released its
 * resources before quitting the thread. At most one run is active per manager, tracked by
 * listenerHandler.
 */
package app.drm.keys;

import android.os.HandlerThread;

public class KeyManager {

    private KeyManagerHandler workerHandler = null;
    private KeyEventHandler listenerHandler = null;
    private HandlerThread workerThread = null;

    /**
     * Deletes any stored offline key for the manifest at the given path.
     */
    public static void init(android.content.Context ctx, String manifest) {
        app.util2.AppEnv.init(ctx);
        KeyManagerHandler.removeStoredKey(manifest);
    }

    protected boolean isRunning() {
        return listenerHandler != null;
    }

    public boolean start2(KeyRequestBuilder request) {
        if (this.isRunning())
            return false;

        this.listenerHandler = new KeyEventHandler(this, request.getListener());
        this.workerThread = new android.os.HandlerThread("blackwidow-keymanager");
        this.workerThread.start();
        this.workerHandler = new KeyManagerHandler(this.workerThread.getLooper());
        request.setHandler(this.listenerHandler);
        this.workerHandler.obtainMessage(KeyManagerHandler.REQUEST, request).sendToTarget();
        return true;
    }

    public boolean stop() {
        if (!this.isRunning())
            return false;

        // The latch makes stop wait until handleRelease has run on the worker thread.
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        this.workerHandler.obtainMessage(KeyManagerHandler.RELEASE, release).sendToTarget();
        try{
            release.await();
        } catch (InterruptedException e) { }
        this.workerThread.quitSafely();
        this.workerThread = null;
        this.workerHandler = null;
        this.listenerHandler = null;
        return true;
    }

}
