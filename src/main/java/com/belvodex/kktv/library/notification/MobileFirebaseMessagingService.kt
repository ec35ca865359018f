/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification, unless
 * NotificationChecker reports notifications as disabled. The title and body come from the
 * notification payload and fall back to data keys. An optional app link becomes an intent limited
 * to this app's package, and MainActivity opens instead when no component resolves that intent. A
 * JSON photo_info entry supplies an image URL that Glide fetches synchronously, which decides
 * between big-picture and big-text style. The channel is created on Oreo and later before posting,
 * and every message is posted under the same id, so a new one replaces the last.
 */
package com.belvodex.kktv.library.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Patterns
import android.webkit.URLUtil
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.page.activity.MainActivity
import app.util.Logger
import util.IntentUtils
import notifications.NotificationChecker

class MobileFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        showNotification(remoteMessage)
    }

    /**
     * Called when the FCM registration token is updated.
     */
    override fun onNewToken(token: String) {
        // The token is only logged here and is not forwarded anywhere.
        Logger.info("FCM new token:$token")
    }

    /**
     * Called when an upstream message could not be sent.
     */
    override fun onSendError(message: String, exception: Exception) {
    }

    /**
     * Called when an upstream message was sent successfully.
     */
    override fun onMessageSent(message: String) {
    }


    override fun onDeletedMessages() {

    }

    private fun showNotification(message: RemoteMessage) {
        val checker = NotificationChecker(this)
        if (!checker.isEnabled) {
            return
        }
        val notification = message.notification
        // The notification payload takes precedence over the data map. For example, a data-only
        // message with a "title" key uses that value, and a message with neither gets an empty
        // title.
        val title: String = notification?.title ?: message.data["title"] ?: ""
        val body: String = notification?.body ?: message.data["content"] ?: ""
        val appLink = message.data["app_link"] ?: ""
        val photoInfo = message.data["photo_info"] ?: ""
        // Only the "url" field of the JSON object is read, and a blank photo_info means there is
        // no image.
        val imageUrl: String = if (photoInfo.isNotBlank()) {
            Gson().fromJson(photoInfo, PhotoInfo::class.java).url
        } else ""

        // An empty link produces no intent, which sends control to the MainActivity fallback
        // below.
        var intent: Intent? = if (appLink.isNotEmpty()) {
            val url = normalizeUrl(appLink)

            Intent().apply {
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.data = Uri.parse(url)
                // Restricting the intent to this package means the link opens only if one of this
                // app's own components handles its URI.
                this.setPackage(packageName)
            }
        } else {
            null
        }

        // Fall back to the main screen when the app link cannot be handled
        if (intent == null || !IntentUtils.isResolvable(applicationContext, intent)) {
            intent = Intent(this, MainActivity::class.java).apply {
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        // With request code 0 and FLAG_ONE_SHOT, the intent can fire once. FLAG_IMMUTABLE is added
        // only from API 23 (M), where that flag first exists.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            /* requestCode= */0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.default_notification_channel_name)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.cast_ic_notification_small_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setLights(Color.RED, 1000, 3000)
            .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            .setContentIntent(pendingIntent)

        // submit(512, 256).get() blocks the calling thread until the bitmap is decoded. Any
        // failure yields null, which falls through to the text style.
        val previewBitmap: Bitmap? = if (imageUrl.isBlank())
            null
        else
            try {
                Glide.with(applicationContext)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(512, 256)
                    .get()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        if (previewBitmap != null) {
            // bigLargeIcon(null) drops the large icon in the expanded view, so the picture, which
            // is also set as the large icon, is not shown twice.
            val bigStyle: NotificationCompat.Style = NotificationCompat.BigPictureStyle()
                .setBigContentTitle(title)
                .setSummaryText(body)
                .bigPicture(previewBitmap)
                .bigLargeIcon(null)
            notificationBuilder.setLargeIcon(previewBitmap)
            notificationBuilder.setStyle(bigStyle)
        } else {
            val bigStyle: NotificationCompat.Style = NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .setSummaryText(body)
                .bigText(body)
            notificationBuilder.setStyle(bigStyle)
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every message is allowed. A channel that already exists
            // keeps the importance it was first given.
            val channel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0 means each new message replaces the previous notification instead of
        // stacking.
        notificationManager.notify(/* id= */0, notificationBuilder.build())
    }

    /**
     * Removes one trailing slash, then rewrites the string with URLUtil.guessUrl if it fails
     * either URL check. For example, "a/b/" becomes "a/b", and a bare host such as example.com
     * gets an http scheme prepended.
     */
    private fun normalizeUrl(url: String): String {
        var url = url
        // The isNotEmpty check guards the last-character index. substringBeforeLast strips only
        // the final slash.
        if (url.isNotEmpty() && url[url.length - 1] == '/') {
            url = url.substringBeforeLast("/")
        }
        if (!URLUtil.isValidUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            url = URLUtil.guessUrl(url)
        }
        return url
    }

    /**
     * Gson fills this through reflection despite the private setter. A missing "url" key leaves
     * the empty default.
     */
    class PhotoInfo {
        @SerializedName("url")
        var url: String = ""
            private set
    }
}
