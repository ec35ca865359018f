package com.belvodex.kktv.ui.widget.network

import android.view.View
import eventbus.EventBus
import network.AccountEvents
import network.NetworkStatusHelper

/**
 * The "no connection" bar: shown while the device is offline, following each connectivity change
 * until release().
 */
class NetworkUnavailableView(private val view: View) {

    private val listener = EventBus.EventListener { event ->
        if (event is AccountEvents.LoginEvent) update()
    }

    init {
        update()
        EventBus.getInstance().register(listener)
    }

    private fun update() {
        view.visibility = if (NetworkStatusHelper.getInstance().isOnline) View.GONE else View.VISIBLE
    }

    fun release() {
        EventBus.getInstance().unregister(listener)
    }
}
