/*
 * Fires UpcomingAlarmReceiver with a coming-soon title fetched from the local server, then checks
 * the notification it posts: its title, its text, a large icon from the cover image, and a tap
 * that opens the title. The receiver finishes its work asynchronously. The test therefore idles
 * the main looper and sleeps in a loop until a notification with id "t-soon".hashCode() appears or
 * ten seconds pass. ImageSizeHelper is initialised first, as it would be at app startup.
 */
package com.belvodex.kktv.ui.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.ui3.ImageSizeHelper
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.sharelibrary.library.model.TitleCompact
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpcomingReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Created for each test instance; tearDown stops it.
     */
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun reminderAtReleaseDatePostsTheTitleNotification() {
        // What AppBase.onCreate sets up for the image URLs.
        ImageSizeHelper.init(app)
        // The coming-soon title as the server describes it.
        val json = JSONObject(URL(server.url() + "/v3/titles/t-soon").readText())
        // The response wraps the title in a data object.
        val title = Title(json.getJSONObject("data"))

        // The reminder's alarm goes off, handing the title to the receiver.
        val key = TitleCompact::class.java.simpleName
        // copyFrom fills a parcelable compact copy from the full Title, so it can go into the
        // bundle.
        val titleCompact = TitleCompact().also { it.copyFrom(title) }
        app.sendBroadcast(Intent(app, UpcomingAlarmReceiver::class.java)
            .putExtra(key, Bundle().apply { putParcelable(key, titleCompact) }))

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val deadline = System.currentTimeMillis() + 10_000
        // Real sleeps let background work such as the cover download finish, and idle runs
        // anything it posted back to the main thread.
        while (notifications.getNotification("t-soon".hashCode()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The notification id is the hash code of the title id, the same value the loop waits for.
        val notification = notifications.getNotification("t-soon".hashCode())
        assertNotNull("no notification posted", notification)
        assertEquals("星際旅人", shadowOf(notification).contentTitle)
        assertEquals("《星際旅人》上線了！", shadowOf(notification).contentText)
        // The cover, loaded from the server, is its large icon.
        assertNotNull(notification.getLargeIcon())
        // A tap opens the title.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals("kktv://titles/t-soon", opened.dataString)
        // Exactly one cover request means the image was fetched only once.
        assertEquals(1, server.requests("GET", "/images/t-soon-cover.png").size)
    }
}
