// Stand-in for the Flutter embedding's FlutterEngineGroup (Flutter is not served): makes engines, each with its
// own messenger; the entrypoint is accepted but no Dart runs.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngineGroup {
    public FlutterEngineGroup(@NonNull Context context) {}

    @NonNull
    public FlutterEngine createAndRunDefaultEngine(@NonNull Context context) {
        return new FlutterEngine();
    }

    @NonNull
    public FlutterEngine createAndRunEngine(@NonNull Context context, @NonNull DartExecutor.DartEntrypoint dartEntrypoint) {
        return new FlutterEngine();
    }
}
