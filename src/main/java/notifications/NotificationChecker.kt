package notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Tells whether the user lets this app post notifications.
 */
class NotificationChecker(private val context: Context) {

    val isEnabled: Boolean
        get() = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
