// Stand-in for the Flutter embedding's FlutterView (Flutter is not served): an empty FrameLayout that the
// layouts place; no Dart UI is drawn in it.
package io.flutter.embedding.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    @Nullable private FlutterEngine flutterEngine;

    public FlutterView(@NonNull Context context) {
        super(context);
    }

    public FlutterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }
}
