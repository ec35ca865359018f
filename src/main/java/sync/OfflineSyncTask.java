package sync;

import android.os.AsyncTask;

import storage.PersistentStore;

/**
 * Loads the given offline stores (init) off the main thread, then tells the listener on the main
 * thread.
 */
public class OfflineSyncTask extends AsyncTask<PersistentStore<?>, Void, Void> {
    public interface SyncCompleteListener {
        void onComplete();
    }

    private final SyncCompleteListener listener;

    public OfflineSyncTask(SyncCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(PersistentStore<?>... stores) {
        for (PersistentStore<?> store : stores) {
            store.init();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onComplete();
        }
    }
}
