/*
 * Callbacks on the main thread reporting readiness or a failure code.
 */
package app.drm.keys;

public interface KeyManagerListener {
    void onError(int error, String stringError);
    void onReady();
}
