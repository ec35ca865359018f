/*
 * Cancels the playback notification with PlaybackNotification.NOTIFICATION_ID when the broadcast
 * arrives, and does nothing if the context or notification service is null.
 */
package com.belvodex.kktv.library.notification

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import playback2.PlaybackNotification

class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(PlaybackNotification.NOTIFICATION_ID)
    }
}
