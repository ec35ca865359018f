package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eventbus.EventBus

/**
 * Connectivity receiver. AppBase registers it in code for android.net.conn.CONNECTIVITY_CHANGE; every
 * change of the network state is posted on the event bus as a LoginEvent.
 */
class AccountEvents : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The sticky broadcast handed over at registration tells the current state, not a change.
        if (isInitialStickyBroadcast) return
        EventBus.getInstance().post(LoginEvent())
    }

    /**
     * The network state changed; listeners read the new state from NetworkStatusHelper.
     */
    class LoginEvent
}
