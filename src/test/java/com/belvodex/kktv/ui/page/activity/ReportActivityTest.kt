/*
 * Fills in the report screen for a series title, attaches a picked photo and sends the report. It
 * then checks the JSON body the local server received and the success toast. The server starts in
 * a field initializer, so each test instance gets its own. tearDown stops it along with a session
 * reset.
 */
package com.belvodex.kktv.ui.page.activity

import account.AccountSession
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.action.SharedLink
import app.feedback.FeedbackCategory
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.sharelibrary.library.model.Title
import localserver.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The report screen sends the category, text, email, photo and the title it is about to the server. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class ReportActivityTest {
    private val server = LocalServer.start()

    @After
    fun tearDown() {
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    @Test
    fun theReportIsSentWithItsPhotoAndTheScreenCloses() {
        val app = RuntimeEnvironment.getApplication()
        ListsHost.signIn("0911000001")
        // The title is fetched without an auth header and parsed from its data object.
        val title = Title(JSONObject(URL(server.url() + "/v3/titles/t-series").readText()).getJSONObject("data"))
        // The shared link carries the category, the title and the extra text that the sent report
        // must echo.
        val link = SharedLink().setCategory(FeedbackCategory.CONTENT).setTitle(title).setExtra("full title name:山城偵探")
        val screen = Robolectric.buildActivity(ReportActivity::class.java,
            Intent(app, ReportActivity::class.java).putExtra(SharedLink::class.java.name, link)).setup().get()

        screen.findViewById<EditText>(R.id.edit_text_report_content).setText("第三集沒有字幕")
        screen.findViewById<EditText>(R.id.edit_text_report_email).setText("viewer@mail.example")
        // The photo row opens the picker; the picker hands back a screenshot.
        screen.findViewById<View>(R.id.layout_report_photo).performClick()
        // The picker is the activity that the photo row started for a result; its intent ties the
        // result below to that request.
        val picker = shadowOf(screen).nextStartedActivityForResult
        val shot = File(app.cacheDir, "shot.png")
        // A 4×4 PNG is written to the cache directory to serve as the picked file.
        shot.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns the file's Uri with RESULT_OK, as a successful pick would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        ListsHost.waitFor("the photo shown") { screen.findViewById<View>(R.id.image_report_photo).visibility == View.VISIBLE }

        // The menu is rebuilt so the send item's enabled state reflects the filled fields and the
        // photo.
        screen.invalidateOptionsMenu()
        assertTrue(shadowOf(screen).optionsMenu.findItem(R.id.send_report).isEnabled)
        shadowOf(screen).clickMenuItem(R.id.send_report)
        ListsHost.waitFor("the screen closed") { screen.isFinishing }
        // Only the last reports POST is read, after the screen has finished.
        val sent = server.last("POST", "/v3/reports").json()
        assertEquals("content", sent.getString("category"))
        assertEquals("第三集沒有字幕", sent.getString("content"))
        assertEquals("viewer@mail.example", sent.getString("email"))
        assertEquals("t-series", sent.getString("title_id"))
        assertEquals("full title name:山城偵探", sent.getString("extra"))
        // The photo only needs to be present and non-empty.
        assertTrue(sent.getString("photo").isNotEmpty())
        assertEquals(app.getString(R.string.send_report_success), ShadowToast.getTextOfLatestToast())
    }
}
