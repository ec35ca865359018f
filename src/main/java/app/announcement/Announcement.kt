/*
 * show checks the id against an in-memory set and returns early for a repeat. It then creates the
 * notification channel on Android O and later, builds the notification, and fetches the image
 * through Glide when one is given. Finally it posts the notification under the id's hash code.
 * Because shownIds lives in this object, an id is shown at most once per process, and a new
 * process may show it again.
 */
package app.announcement

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import app.util2.AppEnv
import com.belvodex.kktv.R
import com.bumptech.glide.Glide

/**
 * The service status's announcement: a notification (title, message, the image as its picture) that
 * opens the announcement's url, shown once per announcement id. Runs on the request's thread.
 */
object Announcement {
    private val shownIds = HashSet<String>()

    @JvmStatic
    fun show(title: String, image: String, message: String, url: String, id: String) {
        // add returns false for an id already in the set, so a repeated id returns before anything
        // is built. The id stays recorded even if a later step fails.
        if (!shownIds.add(id)) return
        val context: Context = AppEnv.getContext()
        val channelId = context.getString(R.string.default_notification_channel_id)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not create a second channel, so this can
            // run on every call.
            manager.createNotificationChannel(NotificationChannel(channelId,
                context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ico_kktv_noti_vec)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
        val picture: Bitmap? = if (image.isEmpty()) null else try {
            // get() blocks the calling thread until the bitmap loads or fails. Any failure leaves
            // picture null, and the big-text style is used instead.
            Glide.with(context).asBitmap().load(image).submit().get()
        } catch (e: Exception) {
            null
        }
        builder.setStyle(if (picture != null) NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message)
            else NotificationCompat.BigTextStyle().bigText(message))
        // With an empty url, the notification gets no content intent.
        if (url.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The id's hash code is both the request code and the notification id, so two ids with
            // the same hash share one slot.
            builder.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(id.hashCode(), builder.build())
    }
}
