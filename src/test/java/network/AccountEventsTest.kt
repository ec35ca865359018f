/*
 * Registers AccountEvents as a connectivity receiver and checks that only a real connectivity
 * change turns into a LoginEvent on the EventBus. A sticky connectivity broadcast is sent first,
 * so registering replays it, and that replay must produce no LoginEvent. The active network is
 * then set to a disconnected Wi-Fi, and a fresh broadcast must produce exactly one LoginEvent.
 */
package network

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountEventsTest {
    private val received = mutableListOf<Any>()
    private val listener = EventBus.EventListener { received.add(it) }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(listener)
    }

    @Test
    fun connectivityChangeReachesBusListenersButRegisteringDoesNot() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The listener is registered before any broadcast, so a LoginEvent caused by the replay
        // would be caught.
        EventBus.getInstance().register(listener)
        // The system keeps the last connectivity broadcast sticky; registering hands it over.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // As AppBase registers it.
        app.registerReceiver(AccountEvents(), IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        // Idling delivers the replayed sticky broadcast, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, received.count { it is AccountEvents.LoginEvent })

        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                false, NetworkInfo.State.DISCONNECTED
            )
        )
        // A non-sticky send reaches the already registered receiver once.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()

        // Counting only LoginEvents ignores any other events the bus delivers.
        assertEquals(1, received.count { it is AccountEvents.LoginEvent })
    }
}
