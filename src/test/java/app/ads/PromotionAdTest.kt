/*
 * Runs the app from splash to MainActivity against a LocalServer and checks the promotion dialog
 * the server's data leads to. It checks the dialog's buttons, that a second data load on Main
 * posts an UpgradeRequestEvent rather than adding a second dialog, and that the upgrade button
 * sends a guest to LoginActivity and then, on RESULT_OK, to IABPaymentActivity. Every activity
 * controller the test opens goes into opened. tearDown then takes each one through pause, stop and
 * destroy before resetting the session and stopping the server.
 */
package app.ads

import account.AccountSession
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.action.LoginAction
import app.dialog.PromotionDialog
import com.belvodex.kktv.AppTestRunner
import com.belvodex.kktv.R
import com.belvodex.kktv.ShadowGoogleApiAvailability
import com.belvodex.kktv.StartHost
import com.belvodex.kktv.ui.page.activity.IABPaymentActivity
import com.belvodex.kktv.ui.page.activity.LoginActivity
import com.belvodex.kktv.ui.page.activity.MainActivity
import events.UpgradeRequestEvent
import eventbus.EventBus
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** The server's promotion, loaded at splash, shows once on the home screen; its upgrade button leads a guest to payment. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class PromotionAdTest {
    /**
     * Started in a field initialiser, so the server is already up when the test launches splash.
     */
    private val server = LocalServer.start()
    private val opened = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        AccountSession.sharedInstance.reset()
        server.stop()
    }

    private fun promotion(main: MainActivity): PromotionDialog? {
        // Polls for up to 10 seconds of real time. Each pass advances the main looper by 100 ms,
        // looks among Main's fragments for a PromotionDialog, then sleeps 20 ms so background work
        // can post its results.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            main.supportFragmentManager.fragments.filterIsInstance<PromotionDialog>().firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        // Returns null once the deadline passes; the test turns that into a failed assertNotNull.
        return null
    }

    @Test
    fun thePromotionShowsOnceOnMainAndItsUpgradeButtonLeadsAGuestToPayment() {
        val app = RuntimeEnvironment.getApplication()
        AccountSession.sharedInstance.reset()
        StartHost.start(app)
        val splash = StartHost.launch(app).also { opened.add(it) }
        // Opens whatever activity splash started next; if that is not MainActivity, the cast makes
        // the test fail.
        val main = StartHost.open(StartHost.nextStarted(splash.get())!!).also { opened.add(it) }.get() as MainActivity

        val dialog = promotion(main)
        assertNotNull("no promotion shown", dialog)
        val view = dialog!!.requireView()
        assertEquals("立即觀看", view.findViewById<TextView>(R.id.button_link).text.toString())
        // The close button is hidden for this promotion.
        assertEquals(View.GONE, view.findViewById<View>(R.id.button_close).visibility)
        // A second refresh of Main asks for the upgrade instead of showing another promotion.
        val upgrades = ArrayList<Any>()
        val listener = object : EventBus.EventListener { override fun onEvent(data: Any) { if (data is UpgradeRequestEvent) upgrades.add(data) } }
        // The listener is registered only around onLoadData, so only events from this second load
        // are counted.
        EventBus.instance.register(listener)
        main.onLoadData()
        EventBus.instance.unregister(listener)
        assertEquals(1, upgrades.size)
        // The dialog count stays at one after the second load.
        assertEquals(1, main.supportFragmentManager.fragments.filterIsInstance<PromotionDialog>().size)

        // A guest signs in first; back with RESULT_OK, payment opens.
        view.findViewById<View>(R.id.button_upgrade).performClick()
        // The upgrade click must have started LoginActivity for a result with
        // LoginAction.requestCodeA.
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(LoginAction.requestCodeA, login.requestCode)
        // Returning RESULT_OK for the login request is what leads Main to start the payment screen
        // next.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(IABPaymentActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}
