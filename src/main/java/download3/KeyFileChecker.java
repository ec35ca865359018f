/*
 * Finds, off the main thread, which expected files are absent or zero-length. doInBackground takes
 * a DashManifest and a list of extra paths, builds the full list with FileListFetcher, and passes
 * the missing entries to the registered callback. An empty list means every file is present.
 */
package download3;

import android.os.AsyncTask;

import app.model.DashManifest;

import listener.ListenerHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * Check file complete.
 */
public class KeyFileChecker extends AsyncTask<Object, Void, Void> {

    private ListenerHolder<Callback> listeners = new ListenerHolder<>();

    /**
     * A file that exists with at least one byte counts as complete, whether or not it was fully
     * written.
     */
    public static boolean isFileComplete(String name) {
        File mpdFile = new File(name);
        return mpdFile.exists() && mpdFile.length() > 0L;
    }

    @Override
    protected Void doInBackground(Object... params) {
        ArrayList<String> missingFiles = new ArrayList();
        DashManifest manifest = (DashManifest) params[0];
        // Unchecked cast: callers must pass the manifest first and an ArrayList of paths second.
        ArrayList<String> files = (ArrayList<String>) params[1];

        FileListFetcher fileFetcher = new FileListFetcher(manifest, files);
        for (String name : fileFetcher.getFileList()) {
            if (!KeyFileChecker.isFileComplete(name)) {
                missingFiles.add(name);
            }
        }

        // The callback runs on the worker thread, not the main thread; with no listener set the
        // result is dropped.
        if (listeners.hasListener()) {
            listeners.getListener().onFilesMissing(manifest, missingFiles);
        }

        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // AsyncTask calls onCancelled only after doInBackground returns, so clearing the listener
        // here does not undo a callback already made.
        listeners.clearListener();
    }

    public void setListener(KeyFileChecker.Callback callback) {
        listeners.setListener(callback);
    }

    /**
     * Mpd check callback.
     */
    public interface Callback {
        /**
         * MPD files checking callback.
         *
         * @param manifest
         * @param files
         */
        void onFilesMissing(DashManifest manifest, ArrayList<String> files);
    }
}
