package com.belvodex.kktv.ui.page.activity

import android.app.Application
import android.os.Looper
import account.AccountSession
import api2.AuthTokenRequest
import api2.SignInRequest
import app.api.ClientInfo
import app.ui3.ImageSizeHelper
import app.util.DeviceIdProvider
import com.belvodex.kktv.sharelibrary.library.model.User
import network.NetworkStatusHelper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import resource.StringProvider
import settings.AppSettings

/**
 * The host's part of the start that the list screens rely on (what AppBase.onCreate sets up),
 * while the tests run on a plain Application; and the waits for the local server's answers.
 */
object ListsHost {
    fun start(app: Application) {
        AppSettings.initialize(app)
        ImageSizeHelper.init(app)
        NetworkStatusHelper.init(app)
        StringProvider.getInstance().init(app)
        DeviceIdProvider.init(app)
        ClientInfo.getInstance().init(app, "test")
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what, condition())
    }

    /** Signs in the data file's member with this phone, as the phone login does. */
    fun signIn(phone: String) {
        AuthTokenRequest(phone).execute()
        // A fresh session's user is no guest either (role UNKNOWN): wait for this member's own user.
        waitFor("signed in") { AccountSession.sharedInstance.user?.phone == phone }
    }

    /** Signs in a guest of this device, as the app's start does. */
    fun signInGuest() {
        SignInRequest().execute()
        waitFor("a guest") { AccountSession.sharedInstance.user?.role == User.Role.GUEST }
    }
}
