/*
 * Shows the wrapped view only while the device is offline and the helper has been marked
 * disconnected, and fades it in when it was hidden beforehand. As a lifecycle observer it
 * subscribes to the event bus on resume and unsubscribes on pause; each login event received in
 * between re-evaluates visibility. setDisconnected stores the flag and re-evaluates at once, while
 * clearDisconnected only resets the flag.
 */
package com.belvodex.kktv.ui.helper

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import network.AccountEvents
import network.NetworkStatusHelper
import eventbus.EventBus

class DisconnectionUIHelper @JvmOverloads constructor(private val view: View? = null) : LifecycleObserver {

    private var disconnected: Boolean = false
    private val eventListener = object : EventBus.EventListener {
        override fun onEvent(event: Any) {
            if (event is AccountEvents.LoginEvent) {
                updateVisibility()
            }
        }
    }

    private fun updateVisibility() {
        // Read before visibility changes; a null view gives false, so no animation runs.
        val wasHidden = view != null && view.visibility != View.VISIBLE
        // Both conditions are needed: being online with disconnected true still yields GONE.
        view?.visibility = if (!NetworkStatusHelper.getInstance().isOnline && disconnected) View.VISIBLE else View.GONE

        if (wasHidden) {
            // Fade the view in when it was not visible before
            ValueAnimator.ofFloat(0F, 1.0F).apply {
                interpolator = LinearInterpolator()
                duration = 200
                addUpdateListener {
                    view?.alpha = it.animatedValue as Float
                }
            }.start()
        }
    }

    fun setDisconnected(disconnected: Boolean) {
        this.disconnected = disconnected
        updateVisibility()
    }

    fun clearDisconnected() {
        // Visibility is not recomputed here, so the view keeps its state until the next
        // setDisconnected, resume or login event.
        this.disconnected = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        EventBus.getInstance().unsubscribe(eventListener)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        EventBus.getInstance().subscribe(eventListener)
        // Re-evaluates on resume because login events sent while paused were not received.
        updateVisibility()
    }

}
