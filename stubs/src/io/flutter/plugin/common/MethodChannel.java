// Stand-in for the Flutter embedding's MethodChannel (Flutter is not served): a named channel on one end of a
// BinaryMessenger. setMethodCallHandler receives the calls the other end makes on a channel of the same name;
// invokeMethod sends a call to the other end's handler and hands its answer to the given Result.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(@NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
        messenger.getPeer().deliver(name, new MethodCall(method, arguments), callback != null ? callback : IGNORED);
    }

    private static final Result IGNORED = new Result() {
        @Override
        public void success(@Nullable Object result) {}

        @Override
        public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {}

        @Override
        public void notImplemented() {}
    };

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(@Nullable Object result);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void notImplemented();
    }
}
