// Stand-in for the Flutter embedding's BinaryMessenger (Flutter is not served): one end of an engine's message
// pipe. Each end keeps the method-call handlers registered on it by channel name; a call made on one end is
// delivered, on the main looper, to the handler of the same channel name on the other end (getPeer()).
// The engine's DartExecutor hands out the app's end; a test playing the Dart side makes its MethodChannel on
// getPeer() of that messenger.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final BinaryMessenger peer;

    public BinaryMessenger() {
        peer = new BinaryMessenger(this);
    }

    private BinaryMessenger(BinaryMessenger peer) {
        this.peer = peer;
    }

    /** The other end of the pipe: the Dart side's end for the messenger an engine hands out, and back. */
    @NonNull
    public BinaryMessenger getPeer() {
        return peer;
    }

    void setHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Runs the call on this end's handler for the channel; with no handler the call is not implemented. */
    void deliver(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result reply) {
        mainThread.post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, reply);
            } catch (RuntimeException e) {
                reply.error("error", e.getMessage(), null);
            }
        });
    }
}
