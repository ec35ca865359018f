/*
 * Delivers key-manager results on the main thread: sendError and sendReady post messages that
 * handleMessage turns into listener onError or onReady calls.
 */
package app.drm.keys;

public class KeyEventHandler extends android.os.Handler {

    private final app.drm.keys.KeyManager keyManager;
    private final app.drm.keys.KeyManagerListener listener;

    public KeyEventHandler(app.drm.keys.KeyManager keyManager, app.drm.keys.KeyManagerListener listener) {
        super(android.os.Looper.getMainLooper());
        this.keyManager = keyManager;
        this.listener = listener;
    }
    public void sendError(int error, String stringError) {
        this.obtainMessage(app.drm.keys.KeyManagerHandler.ERROR, error, 0, stringError)
                .sendToTarget();
    }

    public void sendReady() {
        this.sendEmptyMessage(app.drm.keys.KeyManagerHandler.READY);
    }

    @Override
    public final void handleMessage(android.os.Message msg) {
        // With no listener, messages are dropped and stop is never triggered from here.
        if(listener == null){ return; }
        switch (msg.what) {
            case app.drm.keys.KeyManagerHandler.READY:
                listener.onReady();
                // Runs on the main thread and blocks it until the worker has released its session
                // and download thread.
                keyManager.stop();
                break;
            case app.drm.keys.KeyManagerHandler.ERROR:
                listener.onError(msg.arg1, (String) msg.obj);
                break;
        }
    }
}
