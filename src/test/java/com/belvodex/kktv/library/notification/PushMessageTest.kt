/*
 * Builds the app's Firebase messaging service and hands it a data-only message with a title, text,
 * app link and photo URL on a worker thread. It then reads the posted notification from
 * Robolectric's notification manager. The photo is served by the local server, whose request log
 * shows the image was fetched once.
 */
package com.belvodex.kktv.library.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.ui.page.activity.TitleDetailActivity
import com.google.firebase.messaging.RemoteMessage
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** A push with an app link and a photo posts a picture notification whose tap opens the link in the app. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class PushMessageTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aPushWithAnAppLinkOpensItInTheAppUnderItsPicture() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MobileFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("title", "新一季上線")
            .addData("content", "山城偵探 第二季")
            .addData("app_link", "https://${app.getString(R.string.deep_link_host)}/titles/t-series/")
            .addData("photo_info", "{\"url\":\"${server.url()}/images/push.png?w=512&h=256\"}")
            .build()
        // FCM hands messages to the service on a worker thread.
        thread { service.onMessageReceived(message) }.join(10_000)

        // By now the worker thread has finished or 10 s have passed; the notification is looked up
        // under id 0.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertNotNull("no notification posted", notification)
        assertEquals("新一季上線", shadowOf(notification).contentTitle)
        assertEquals("山城偵探 第二季", shadowOf(notification).contentText)
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        // The count is by path, so the request with ?w=512&h=256 counts once.
        assertEquals(1, server.requests("GET", "/images/push.png").size)
        val opened = shadowOf(notification.contentIntent).savedIntent
        // The link was sent with a trailing slash; the tap's intent carries it without one, and
        // the system would give it to TitleDetailActivity.
        assertEquals("https://${app.getString(R.string.deep_link_host)}/titles/t-series", opened.dataString)
        assertEquals(TitleDetailActivity::class.java.name, opened.resolveActivity(app.packageManager)?.className)
    }
}
