// Stand-in for the Flutter embedding's MethodCall (Flutter is not served): a method name and its arguments,
// carried as the objects given (no codec).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MethodCall {
    @NonNull public final String method;
    @Nullable public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
