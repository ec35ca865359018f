/*
 * Shows one prebuilt long toast after a ten-second delay unless it is withdrawn first.
 * scheduleShow restarts the delay on each call; hide, dismiss and cancel each remove the pending
 * show and cancel the toast. A null context leaves both the handler and the toast null, so every
 * method does nothing.
 */
package app.playback2;

import android.content.Context;
import android.widget.Toast;

import app.base.AppStrings;

import app.util.DelayHandler;

public class ToastPresenter {

    private DelayHandler handler = null;
    private Toast toast;

    /**
     * This is posted by scheduleShow and shows the toast when it runs.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (toast != null) {
                toast.show();
            }
        }
    };

    public ToastPresenter(Context ctx) {
        if (ctx != null) {
            handler = new DelayHandler(ctx);
            // A failure to build the toast is swallowed; the toast stays null, so the delayed run
            // shows nothing.
            try {
                toast = Toast.makeText(ctx, ctx.getString(AppStrings.delayedToastMessage), Toast.LENGTH_LONG);
            } catch (Exception ignored) {
            }
        }
    }

    public void hide() {
        if (handler != null) {
            handler.removeCallbacks(showRunnable);
        }
        if (toast != null) {
            toast.cancel();
        }
    }

    public void scheduleShow() {
        if (handler != null) {
            // Removing before posting means repeated calls push the show later instead of queuing
            // several.
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, 10000);
        }
    }

    public void dismiss() {
        if (handler != null) {
            handler.removeCallbacks(showRunnable);
        }
        if (toast != null) {
            toast.cancel();
        }
    }

    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(showRunnable);
        }
        if (toast != null) {
            toast.cancel();
        }
    }
}
