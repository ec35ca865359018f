package ui.listener;

import androidx.annotation.NonNull;

/**
 * Callback pair for a load: it is notified when the load starts and again with the load's non-null
 * result.
 */
public interface ResultListener {
    void onLoadStart();
    void onLoadResult(@NonNull LoadResult result);

}
