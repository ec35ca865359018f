// Stand-in for the Flutter embedding's FlutterEngine (Flutter is not served): an engine that runs no Dart; its
// DartExecutor's messenger still carries method-channel calls to and from the Dart side.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    FlutterEngine() {}

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
