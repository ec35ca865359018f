/*
 * Routes lifecycle events from an owner to the KKTVExoPlayer it wraps, calling its onResume,
 * onPause or onDestroy for the matching event.
 */
package com.belvodex.kktv.sharelibrary.library.player;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class KKTVExoPlayer_LifecycleAdapter implements GeneratedAdapter {
    final KKTVExoPlayer mReceiver;

    KKTVExoPlayer_LifecycleAdapter(KKTVExoPlayer receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Only the event-specific pass acts; the onAny pass and events other than resume, pause
        // and destroy do nothing.
        if(!onAny) {
            if (event == Lifecycle.Event.ON_RESUME) {
                // With a logger, approveCall lets each method run at most once per dispatch;
                // without a logger the call always goes through.
                if(!hasLogger || logger.approveCall("onResume", 1)) {
                    this.mReceiver.onResume();
                }

            } else if (event == Lifecycle.Event.ON_PAUSE) {
                if(!hasLogger || logger.approveCall("onPause", 1)) {
                    this.mReceiver.onPause();
                }

            } else if (event == Lifecycle.Event.ON_DESTROY) {
                if(!hasLogger || logger.approveCall("onDestroy", 1)) {
                    this.mReceiver.onDestroy();
                }

            }
        }
    }
}
