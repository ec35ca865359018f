package app.childlock

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belvodex.kktv.R
import com.belvodex.kktv.ui.custom.ChildLockView
import com.belvodex.kktv.ui.page.activity.ListsHost
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The child-lock pad sends the PIN to the server: a wrong one shows the server's reason, the right one lets playing go on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChildLockControllerTest {
    private lateinit var server: LocalServer
    private lateinit var lockView: ChildLockView
    private lateinit var controller: ChildLockController
    private var passed = 0

    @Before
    fun setUp() {
        server = LocalServer.start()
        ListsHost.start(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        lockView = ChildLockView(activity, null)
        val progress = ProgressBar(activity)
        activity.setContentView(FrameLayout(activity).apply {
            addView(lockView)
            addView(progress)
        })
        controller = ChildLockController(lockView, progress)
        controller.showChildLock({ passed++ }, {})
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun enter(code: String) {
        val pad = lockView.findViewById<ViewGroup>(R.id.flex_layout)
        for (digit in code) {
            (0 until pad.childCount).map { pad.getChildAt(it) as TextView }
                .first { it.text.toString() == digit.toString() }.performClick()
        }
        lockView.findViewById<View>(R.id.button_confirm).performClick()
    }

    private fun shownError(): String? {
        val label = lockView.findViewById<TextView>(R.id.label_wrong_code)
        return if (label.visibility == View.VISIBLE) label.text.toString() else null
    }

    @Test
    fun wrongPinShowsTheServersReasonAndTheRightOnePasses() {
        ListsHost.signIn("0911000001")
        enter("0000")
        ListsHost.waitFor("the error shown") { shownError() != null }
        assertEquals(lockView.context.getString(R.string.child_lock_wrong_pwd), shownError())
        assertEquals("0000", server.last("POST", "/v3/users/me/childlock").json().getString("childlock"))
        assertEquals(0, passed)

        enter("1234")
        ListsHost.waitFor("the lock passed") { passed == 1 }
        assertEquals(View.GONE, lockView.visibility)
    }

    @Test
    fun memberWithoutPinIsAskedToSetOneUp() {
        ListsHost.signIn("0911000003")
        enter("1234")
        ListsHost.waitFor("the error shown") { shownError() != null }
        assertEquals(lockView.context.getString(R.string.child_lock_need_setup), shownError())
        assertEquals(0, passed)
    }
}
