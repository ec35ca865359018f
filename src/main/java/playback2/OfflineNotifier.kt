/*
 * Posts download notifications on one low-importance channel. init sets up a shared builder with
 * the icon, alert-once and a tap intent. showNotification fills that builder for an episode and
 * posts it under PROGRESS_ID, updateProgress changes only its bar, and refresh cancels it.
 * notifyAllDone posts a separate auto-cancelling notification under DONE_ID.
 */
package playback2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import app.favorite.EpisodeTitleFormatter
import com.belvodex.kktv.R
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

/**
 * The download notifications: one with the progress of the episode being downloaded, and one when
 * every queued download is done. Both open the offline list.
 */
class OfflineNotifier(context: Context) {
    private val context: Context = context.applicationContext
    private val notificationManager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * One builder serves every progress post, so updateProgress keeps the title and text of the
     * last showNotification.
     */
    private val builder = NotificationCompat.Builder(this.context, CHANNEL_ID)

    init {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW: progress updates post without sound.
            val channel = NotificationChannel(CHANNEL_ID, this.context.getString(R.string.offline_download_channel), NotificationManager.IMPORTANCE_LOW)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        // setOnlyAlertOnce makes later notify calls with the same id update quietly after the
        // first alert.
        builder.setSmallIcon(R.drawable.ico_kktv_noti_vec)
            .setOnlyAlertOnce(true)
            .setContentIntent(openList())
    }

    /**
     * Shows the episode now downloading; an empty episode (nothing left to download) shows nothing.
     */
    fun showNotification(title: Title, episode: Episode) {
        // With an empty id, nothing is posted or cancelled, so any earlier progress notification
        // stays until refresh.
        if (episode.id.isEmpty()) {
            return
        }
        builder.setContentTitle(context.getString(R.string.offline_downloading))
            .setContentText(EpisodeTitleFormatter().formatTitle(context, title, episode))
            .setOngoing(true)
            .setProgress(100, episode.progress, false)
        notificationManager.notify(PROGRESS_ID, builder.build())
    }

    /**
     * progress: percent of the episode's files.
     */
    fun updateProgress(progress: Int) {
        builder.setProgress(100, progress, false)
        notificationManager.notify(PROGRESS_ID, builder.build())
    }

    /**
     * The episode stopped or finished: its progress notification goes.
     */
    fun refresh() {
        notificationManager.cancel(PROGRESS_ID)
    }

    fun notifyAllDone() {
        // A fresh builder, so the ongoing flag and progress bar of the shared one do not carry
        // over.
        val done = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ico_kktv_noti_vec)
            .setContentTitle(context.getString(R.string.offline_download_complete))
            .setContentIntent(openList())
            .setAutoCancel(true)
        notificationManager.notify(DONE_ID, done.build())
    }

    private fun openList(): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
            "${context.getString(R.string.scheme)}://${context.getString(R.string.offline_host)}"
        )).setPackage(context.packageName)
        // Both callers use request code 0 and an equal intent, so they get the same PendingIntent.
        // A mutability flag must be given when targeting Android 12 and later.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val CHANNEL_ID = "OFFLINE_CHANNEL_ID"
        /**
         * Separate ids let the done notification stand beside the progress one, and refresh
         * cancels only PROGRESS_ID.
         */
        private const val PROGRESS_ID = 3001
        private const val DONE_ID = 3002
    }
}
