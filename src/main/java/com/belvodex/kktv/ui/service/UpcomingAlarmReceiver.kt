/*
 * Handles a reminder alarm broadcast that carries a bundled TitleCompact: it builds a
 * ReminderScheduler for a Title copied from it, removes the title from TitleStore, and posts a
 * notification that opens the title's deep link. Posting waits on an asynchronous cover image
 * load. ImageLoadCallback may add a style to the shared NotificationCompat.Builder, then hands off
 * to NotificationPoster, which fills in the remaining fields and calls notify. Because both
 * classes hold the same builder, anything set before postNotification appears in the posted
 * notification.
 */
package com.belvodex.kktv.ui.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvodex.kktv.R
import com.belvodex.kktv.library.reminder.ReminderScheduler
import app.image.ImageLoader
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.ui.store.TitleStore

class UpcomingAlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // The bundle and the parcelable inside it both use the class simple name as key; if either is
    // missing, the broadcast is ignored.
    val titleCompact = intent.getBundleExtra(TitleCompact::class.java.simpleName)
      ?.getParcelable<TitleCompact>(TitleCompact::class.java.simpleName)
    if (titleCompact != null) {
      ReminderScheduler.Builder()
        .setTitle(Title().also { it.copyFrom(titleCompact) })
        .build()

      TitleStore(context).remove(titleCompact)

      val titleIntent = Intent().apply {
        data = Uri.parse("kktv://titles/${titleCompact.id}")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
      }

      val contentIntent: PendingIntent = TaskStackBuilder.create(context).run {
        addNextIntent(titleIntent)
        // FLAG_IMMUTABLE is only added on API 23 and up, where the constant exists; older devices
        // get FLAG_UPDATE_CURRENT alone.
        getPendingIntent(
          0,
          PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
      }

      // The channel id given here is the title id, but postNotification later replaces it with the
      // shared channel id.
      val notificationBuilder = NotificationCompat.Builder(context, titleCompact.id).apply {
        setContentIntent(contentIntent)
      }

      val sound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

      val vibrationPattern = longArrayOf(20L, 200L, 20L, 200L)

      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Channels exist only on API 26 and up. Creating a channel whose id already exists does not
      // reset the user's settings for it, so repeating this on every alarm is harmless.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(
          "NOTIFICATION_CHANNEL_ID",
          "KKTV",
          NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
          lightColor = context.getColor(R.color.accent_01)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(notificationChannel)
      }

      val poster = NotificationPoster(
        notificationBuilder,
        titleCompact,
        contentIntent,
        vibrationPattern,
        sound,
        manager
      )

      ImageLoader.create().load(
        context,
        ImageSizeHelper.getInstance().getDefaultImageUrl(titleCompact.cover),
        ImageLoadCallback(titleCompact, notificationBuilder, poster)
      )
    }
  }

  /**
   * Implements (Bitmap?) -> Unit so it can also be called as a plain function; invoke just
   * forwards the bitmap.
   */
  private class NotificationPoster(
    private val notificationBuilder: NotificationCompat.Builder,
    private val titleCompact: TitleCompact,
    private val contentIntent: PendingIntent,
    private val vibrationPattern: LongArray,
    private val sound: Uri,
    private val manager: NotificationManager
  ) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
      postNotification(bitmap)
    }

    fun postNotification(bitmap: Bitmap?) {
      val notification = notificationBuilder
          .setChannelId("NOTIFICATION_CHANNEL_ID")
          .setContentTitle(titleCompact.name)
          .setContentText(titleCompact.upcomingNotificationMessage)
          .setSmallIcon(R.mipmap.ic_launcher_foreground)
          .setLargeIcon(bitmap)
          .setContentIntent(contentIntent)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setVibrate(vibrationPattern)
          .setSound(sound)
          .setAutoCancel(true)
          .build()

      // The id comes from the title id's hash, so a second reminder for the same title replaces
      // the earlier notification.
      manager.notify(titleCompact.id.hashCode(), notification)
    }


  }

  private class ImageLoadCallback(
    private val titleCompact: TitleCompact,
    private val notificationBuilder: NotificationCompat.Builder,
    private val poster: NotificationPoster
  ) : ImageLoader.ImageLoadCallback<Bitmap> {
    override fun onSuccess(bitmap: Bitmap) {
      // The big-text style is applied only on API 24 and up.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val style = NotificationCompat.BigTextStyle()
            .setBigContentTitle(titleCompact.name)
        notificationBuilder.setStyle(style)
      }

      poster.postNotification(bitmap)
    }

    override fun onFailure() {
      // On a failed load the notification is still posted, just without a large icon.
      poster.postNotification(null)
    }
  }

  companion object
}
