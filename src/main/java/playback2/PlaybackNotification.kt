/*
 * Shows a single "resume playback" notification in media style, with a play action, a close
 * action, a progress bar and the title cover as its large icon. One builder is reused across
 * calls, and each showPlayback rebuilds its actions and content before posting. It then posts
 * again once the cover bitmap loads. Every post and cancel uses the one fixed NOTIFICATION_ID, so
 * a new call replaces the shown notification. clearStaleNotification removes a notification left
 * over from a different app version name.
 */
package playback2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.action.EpisodePlayTarget
import app.favorite.EpisodeTitleFormatter
import app.image.ImageLoader
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.R
import com.belvodex.kktv.library.notification.NotificationDismissReceiver
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title

class PlaybackNotification(
    context: Context
) {
    /**
     * Keeps the application context, so this object holds no reference to the caller's Activity or
     * Service.
     */
    private val context: Context = context.applicationContext
    private val notificationManager: NotificationManager
    /**
     * Shared by every showPlayback call and by the image callback, so settings from earlier calls
     * stay unless overwritten.
     */
    private val builder: NotificationCompat.Builder

    init {
        this.notificationManager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id here must match the NotificationChannel created below on O and later.
        this.builder = NotificationCompat.Builder(context, "PLAYBACK_CHANNEL_ID")
        // Notification channels exist only from Android O; this one uses low importance, no
        // vibration and full visibility on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel("PLAYBACK_CHANNEL_ID", context.getString(R.string.resume_playback_channel), NotificationManager.IMPORTANCE_LOW)
            mChannel.enableVibration(false)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun cancel() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    fun showPlayback(title: Title, episode: Episode, progress: Long, mediaSession: MediaSessionCompat, transition: EpisodePlayTarget) {
        // Returns without changing any notification already shown when an id or the cover is
        // missing.
        if (title.id.isEmpty() || episode.id.isNullOrEmpty() || title.cover.isEmpty()) {
            return
        }
        // Without clearing, each call would append another play and close action to the reused
        // builder.
        builder.mActions.clear()
        // The new EpisodePlayTarget supplies only the activity class; the caller's transition
        // travels as an extra keyed by the class name.
        val trans = EpisodePlayTarget()
        val intent = Intent(context, trans.activityClass)
        intent.putExtra(EpisodePlayTarget::class.java.name, transition)
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras;
        // FLAG_IMMUTABLE is added from Android M.
        var flag = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag or PendingIntent.FLAG_IMMUTABLE
        }
        // Request code 1 keeps this activity PendingIntent separate from the content intent, which
        // uses code 0 with the same Intent.
        builder.addAction(R.drawable.ico_play, context.getString(R.string.title_playback), PendingIntent.getActivity(context, 1, intent, flag))
        builder.addAction(
            R.drawable.ic_ico_close_s_white,
            context.getString(R.string.close_next_episode_hint),
            PendingIntent.getBroadcast(context, 0, Intent(context, NotificationDismissReceiver::class.java), flag)
        )
        builder.setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken))
        builder.setSmallIcon(R.drawable.ico_kktv_noti_vec)
        builder.setContentTitle(context.getString(R.string.resume_playback_channel))
        builder.setContentText(EpisodeTitleFormatter().formatTitle(context, title, episode))
        // Both values are narrowed to Int; e.g. duration 3000 and progress 1500 show the bar half
        // full.
        builder.setProgress(episode.duration.toInt(), progress.toInt(), false)
        builder.setAutoCancel(false)
        builder.setVibrate(longArrayOf(0))

        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, flag))
        // Posted at once without a large icon; the image callback re-posts with the bitmap, and on
        // failure the text-only notification stays.
        notificationManager.notify(NOTIFICATION_ID, builder.build())

        ImageLoader.instance().load(context, ImageSizeHelper.getInstance().getDefaultImageUrl(title.cover), object : ImageLoader.ImageLoadCallback<Bitmap> {
            override fun onSuccess(bitmap: Bitmap) {
                builder.setLargeIcon(bitmap)
                notificationManager.notify(NOTIFICATION_ID, builder.build())
            }

            override fun onFailure() {
            }
        })
    }

    /**
     * Cancels the notification when the instance is finalized, which the JVM runs at an
     * unspecified time after garbage collection, if at all.
     */
    protected fun finalize() {
        cancel()
    }

    companion object {
        internal const val NOTIFICATION_ID = -1555048805

        /**
         * Cancels the notification when the stored version name differs from the installed one,
         * including when none is stored yet. It always records the current version, so later calls
         * in the same version leave the notification alone.
         */
        fun clearStaleNotification(context: Context) {
            val sharedPref = context.getSharedPreferences(PlaybackNotification::class.java.simpleName, Context.MODE_PRIVATE)
            val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            if (sharedPref.getString("APP_VERSION", "") != currentVersion) {
                val notificationManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(NOTIFICATION_ID)
            }
            sharedPref.edit().putString("APP_VERSION", currentVersion).apply()
        }
    }
}
