/*
 * Puts the host activity into picture-in-picture mode, shaped to match a view. Support needs
 * Android O or later plus the system PiP feature; the params builder exists only when that holds,
 * and the methods that use the builder or the PiP API check isPipSupported first. enterPipFromView
 * turns the view's size into an aspect ratio, enterPip falls back to 16:9 outside the allowed
 * range, attaches one disabled action and requests the mode. An IllegalStateException during entry
 * is sent to Crashlytics.
 */
package app.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvodex.kktv.R;

import java.util.ArrayList;

public class PipController {
    private Activity activity;

    private PictureInPictureParams.Builder pipBuilder;

    private boolean pipRequested = false;

    private boolean enabled = true;

    public PipController(Activity activity) {
        this.activity = activity;
        if (this.isPipSupported()) {
            this.pipBuilder = new PictureInPictureParams.Builder();
        }
    }

    private void enterPip(Point videoBound) {
        if (this.isPipSupported()) {
            // Set before the attempt, so it stays true even if entry throws; nothing in this class
            // resets it.
            pipRequested = true;
            try {
                // Example: 1920x1080 gives about 1.78 and is used as is, while 2560x1000 gives
                // 2.56 and falls back to 16:9; a height of 0 gives an infinite ratio, which also
                // falls back.
                Rational ascpectRatio = new Rational(videoBound.x, videoBound.y);
                // Ratios outside the accepted PiP range fall back to 16:9
                if (ascpectRatio.doubleValue() < 0.41814 || ascpectRatio.doubleValue() > 2.39) {
                    pipBuilder.setAspectRatio(new Rational(16, 9));
                } else {
                    pipBuilder.setAspectRatio(ascpectRatio);
                }
                ArrayList<RemoteAction> actions = new ArrayList<>();
                // A single disabled placeholder action
                RemoteAction action = new RemoteAction(
                        Icon.createWithResource(this.activity, R.color.transparent),
                        "",
                        "",
                        PendingIntent.getBroadcast(this.activity, 0, new Intent("").putExtra("", 0),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                );
                action.setEnabled(false);
                actions.add(action);
                pipBuilder.setActions(actions);
                activity.enterPictureInPictureMode(this.pipBuilder.build());
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public void enterPipFromView(View view) {
        // A view that has not been laid out has width 0, and then no PiP request is made.
        if (view.getWidth() != 0) this.enterPip(new Point(view.getWidth(), view.getHeight()));
    }

    public boolean isPipRequested() {
        return this.pipRequested;
    }

    public boolean isInPip() {
        // The support check comes first, so isInPictureInPictureMode is never called on versions
        // that do not support PiP.
        return this.isPipSupported() && this.activity.isInPictureInPictureMode();
    }

    public boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
}
