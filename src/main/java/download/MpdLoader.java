/*
 * Loads a DASH manifest in an AsyncTask. doInBackground opens a reader that fits the path: a UTF-8
 * stream for an http(s) URL, or a file reader for an existing file. It parses with
 * DashManifest.parse and turns any failure into null. onPostExecute, on the main thread, then
 * calls onFailed with the path or onLoaded with the manifest on the one listener held. The path
 * field carries the argument from the background step to that callback.
 */
package download;

import android.os.AsyncTask;

import app.model.DashManifest;
import app.util2.AppEnv;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import listener.ListenerHolder;

/**
 * Reads and parses an MPD, a local file or an http(s) URL, off the main thread; the listener hears
 * the result on the main thread.
 */
public class MpdLoader extends AsyncTask<String, Void, DashManifest> {
    public interface Listener {
        void onLoaded(DashManifest manifest);

        void onFailed(String path);
    }

    private final ListenerHolder<Listener> listeners = new ListenerHolder<>();
    private String path = "";

    public void setListener(Listener listener) {
        listeners.setListener(listener);
    }

    @Override
    protected DashManifest doInBackground(String... paths) {
        // Only the first argument is read; any further paths are ignored.
        path = paths[0];
        try {
            Reader reader;
            if (AppEnv.isHttpUrl(path)) {
                reader = new InputStreamReader(new URL(path).openStream(), "UTF-8");
            } else if (new File(path).exists()) {
                reader = new FileReader(path);
            } else {
                // A path that is neither a URL nor an existing file gives null, which is reported
                // as onFailed.
                return null;
            }
            try {
                return DashManifest.parse(path, reader);
            } finally {
                // Runs whether parsing returned or threw, so the stream or file is closed on both
                // paths.
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DashManifest manifest) {
        // With no listener set, the result is dropped; a listener set after the task ends hears
        // nothing.
        if (!listeners.hasListener()) {
            return;
        }
        if (manifest == null) {
            listeners.getListener().onFailed(path);
        } else {
            listeners.getListener().onLoaded(manifest);
        }
    }
}
