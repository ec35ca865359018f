/*
 * Warns with a long toast when the episode about to play is known to the offline store but has not
 * finished downloading; the toast is kept so that dismiss or cancelToast can close it early.
 */
package app.learning;

import android.content.Context;
import android.widget.Toast;

import com.belvodex.kktv.App;
import com.belvodex.kktv.R;
import com.belvodex.kktv.library.offline.logic.OfflineStatusManager;
import com.belvodex.kktv.sharelibrary.library.model.Episode;

public class DownloadingToast {
    private Toast toast;

    public void dismiss() {
        cancelToast();
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public void showDownloadingWarning(Context context, Episode episode) {
        // Both checks must hold: an episode with no offline entry, or one already DOWNLOADED,
        // shows nothing.
        if (App.Companion.getOffline().hasEpisode(episode.id) && App.Companion.getOffline().getStatus(episode.id) != OfflineStatusManager.DownloadStatus.DOWNLOADED) {
            toast = Toast.makeText(context, context.getString(R.string.streaming_downloading_file), Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
