package ui.components

import account.AccountSession
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import api2.SignInRequest
import app.action.EpisodePlayTarget
import app.history.WatchHistoryManager
import app.media.AppIndexer
import com.belvodex.kktv.App
import com.belvodex.kktv.R
import com.belvodex.kktv.library.offline.logic.OfflineManager
import com.belvodex.kktv.sharelibrary.library.model.Episode
import com.belvodex.kktv.sharelibrary.library.model.Title
import com.belvodex.kktv.ui.page.activity.ListsHost
import com.belvodex.kktv.ui.page.activity.NewPlayerActivity
import com.belvodex.kktv.ui.page.activity.PayHost
import com.google.android.gms.cast.CastMediaControlIntent
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The player screen's Cast button: premium and trial users open the route chooser; a guest is asked to sign up and
 * a lapsed member to upgrade, and neither reaches the chooser.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CastRouteButtonTest {
    private lateinit var server: LocalServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val opened = ArrayList<ActivityController<NewPlayerActivity>>()

    /** The Cast framework's selector for the app's receiver (what CastContext.mergedSelector holds). */
    private val castSelector
        get() = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(app.getString(R.string.chromecast_recevier_id))).build()

    /** The host's part: a Cast device in reach (there is no receiver here). */
    private class TvInReach(context: Context, category: String) : MediaRouteProvider(context) {
        init {
            descriptor = MediaRouteProviderDescriptor.Builder().addRoute(
                MediaRouteDescriptor.Builder("tv", "Living room TV")
                    .addControlFilter(IntentFilter().apply { addCategory(category) })
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setEnabled(true)
                    .build()).build()
        }
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        PayHost.start(app)
        // the App's part of the start that the player screen uses; no browser to bind for custom tabs
        App.offline = OfflineManager(app)
        AppIndexer.init(app, "%s", "%s", "%s")
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        MediaRouter.getInstance(app).addProvider(TvInReach(app, castSelector.controlCategories[0]))
    }

    @After
    fun tearDown() {
        closeDialogs()
        // Closing the player screens stops their heartbeat timers, which would beat on into the next test's server.
        opened.forEach { it.pause().stop().destroy() }
        // The last-played report they leave in flight would hold the process-wide history for the next test.
        ReflectionHelpers.setStaticField(WatchHistoryManager::class.java, "instance", null)
        server.stop()
        // The support MediaRouter keeps its global router in a static: the next test's host gets a fresh one.
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun closeDialogs() {
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun messages() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    private fun chooserOpen(activity: NewPlayerActivity) = activity.supportFragmentManager
        .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment") != null

    /** Opens the free episode on the player screen and taps the Cast button of its menu. */
    private fun tapCastButton(): NewPlayerActivity {
        closeDialogs()
        val target = EpisodePlayTarget().setTitle(Title().apply { id = "t-series" }).setEpisode(Episode().apply { id = "e-s1-1" })
        val intent = Intent(app, NewPlayerActivity::class.java).putExtra(EpisodePlayTarget::class.java.name, target)
        val activity = Robolectric.buildActivity(NewPlayerActivity::class.java, intent).setup().also { opened.add(it) }.get()
        val toolbar = activity.findViewById<Toolbar>(R.id.tool_bar)!!
        ListsHost.waitFor("the player's menu") {
            activity.invalidateOptionsMenu()
            shadowOf(Looper.getMainLooper()).idle()
            toolbar.menu.findItem(R.id.media_route) != null
        }
        // Without Google Play services CastActivity asks to update them (closed here) and leaves the item bare:
        // the route provider is fitted on it the way CastActivity.onCreateOptionsMenu does.
        assertTrue(messages().contains(app.getString(R.string.force_update_gms_description)))
        closeDialogs()
        val provider = CastRouteActionProvider(ContextThemeWrapper(activity, R.style.Theme_MediaRouter), activity)
        MenuItemCompat.setActionProvider(toolbar.menu.findItem(R.id.media_route), provider)
        provider.setRouteSelector(castSelector)
        shadowOf(Looper.getMainLooper()).idle()
        find(toolbar, CastRouteButton::class.java)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun premiumAndTrialUsersOpenTheRouteChooser() {
        ListsHost.signIn("0911000001")
        assertTrue(chooserOpen(tapCastButton()))

        ListsHost.signIn("0911000003")
        assertTrue(chooserOpen(tapCastButton()))
        assertFalse(messages().contains(app.getString(R.string.sign_up_tip_chrome_cast)))
    }

    @Test
    fun aGuestIsAskedToSignUpAndALapsedMemberToUpgradeWithoutTheChooser() {
        SignInRequest().execute()
        ListsHost.waitFor("signed in as a guest") { AccountSession.sharedInstance.token.isNotEmpty() }
        assertTrue(AccountSession.sharedInstance.isGuest())
        assertFalse(chooserOpen(tapCastButton()))
        assertTrue(messages().toString(), messages().contains(app.getString(R.string.sign_up_tip_chrome_cast)))

        ListsHost.signIn("0911000002")
        assertFalse(chooserOpen(tapCastButton()))
        assertTrue(messages().toString(), messages().contains(app.getString(R.string.non_vip_output_detected)))
    }
}
