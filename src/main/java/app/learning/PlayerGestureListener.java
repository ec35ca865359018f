/*
 * Turns raw gesture detector events into player gestures for one optional GestureCallback. Taps
 * and flings are passed straight on. A scroll is ignored until the finger has moved 60 pixels from
 * the down point; at that moment its axis is fixed by the larger of the x and y offsets, and later
 * scroll events go to the handler for that axis. The detector reports no finger-up, so the owner
 * must pass each touch event to onTouchEnd to close the scroll and reset the scrollStarted and
 * isHorizontal holders.
 */
package app.learning;

import android.view.GestureDetector;
import android.view.MotionEvent;

import listener.ListenerHolder;
import app.util.ValueHolder;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public interface GestureCallback {
        enum SwipeDirection {
            POSITIVE, NEGATIVE
        }

        void onVerticalFling(SwipeDirection direction);

        void onHorizontalFling(SwipeDirection direction);

        void onHorizontalEnd();

        void onVerticalEnd();

        void onHorizontalScroll(MotionEvent e2, float distanceX);

        void onVerticalScroll(MotionEvent e2, float distanceY);

        void onSingleTap(MotionEvent e);

        void onDoubleTap(MotionEvent e);
    }

    /**
     * Mutable holders shared by the scroll helpers; they last across the events of one gesture and
     * are cleared in endScroll.
     */
    private ValueHolder<Boolean> scrollStarted = new ValueHolder<>(false);
    private ValueHolder<Boolean> isHorizontal = new ValueHolder<>(false);

    private ListenerHolder<GestureCallback> callback = new ListenerHolder<>();

    public PlayerGestureListener() {
    }

    /**
     * Straight-line distance between the two events, e.g. offsets of 36 and 48 give exactly 60,
     * the scroll threshold.
     */
    private double distance(MotionEvent e1, MotionEvent e2) {
        return
            Math.pow(
                Math.pow(Math.abs(e2.getX() - e1.getX()), 2) +
                Math.pow(Math.abs(e2.getY() - e1.getY()), 2),
                0.5);
    }

    public void onTouchEnd(MotionEvent e) {
        // Only ACTION_UP and ACTION_CANCEL end a scroll. endScroll also runs when no scroll
        // started, and with isHorizontal false it then reports onVerticalEnd.
        if (isActionEnd(e))
            endScroll(scrollStarted, isHorizontal, callback);
    }

    /**
     * Callers register their GestureCallback through this holder.
     */
    public ListenerHolder getCallback() {
        return callback;
    }

    /**
     * Ties count as vertical: equal x and y offsets are not horizontal.
     */
    boolean isHorizontalMove(MotionEvent e1, MotionEvent e2) {
        return Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY());
    }

    boolean isActionEnd(MotionEvent e) {
        int action = e.getAction();

        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    void startScroll(MotionEvent e1, MotionEvent e2,
                     ValueHolder<Boolean> scrollStarted,
                     ValueHolder<Boolean> isHorizontal
    ) {
        scrollStarted.setValue(true);
        // The axis is fixed once per scroll, from the total offset since the down event rather
        // than from the latest step.
        isHorizontal.setValue(isHorizontalMove(e1, e2));
    }

    void handleScroll(MotionEvent e2,
                      float distanceX, float distanceY,
                      ValueHolder<Boolean> isHorizontal,
                      ListenerHolder<GestureCallback> callback
    ) {
        if (isHorizontal.getValue()) {
            if (callback.hasListener())
                callback.getListener().onHorizontalScroll(e2, -distanceX);
        } else
            if (callback.hasListener())
                callback.getListener().onVerticalScroll(e2, distanceY);
    }

    void endScroll(ValueHolder<Boolean> scrollStarted,
                   ValueHolder<Boolean> isHorizontal,
                   ListenerHolder<GestureCallback> callback
    ) {
        scrollStarted.setValue(false);
        if (isHorizontal.getValue()) {
            if (callback.hasListener())
                callback.getListener().onHorizontalEnd();
            // Only the horizontal branch clears isHorizontal; startScroll sets it again for the
            // next scroll.
            isHorizontal.setValue(false);
        } else {
            if (callback.hasListener())
                callback.getListener().onVerticalEnd();
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (callback.hasListener())
            callback.getListener().onDoubleTap(e);

        return super.onDoubleTap(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (callback.hasListener()) {
            // A fling needs more than 1000 px/s on its dominant axis, and equal speeds go to the
            // horizontal branch; e.g. vx −1500 with vy 800 reports a NEGATIVE horizontal fling.
            if (Math.abs(velocityX) >= Math.abs(velocityY) && Math.abs(velocityX) > 1000) {
                callback.getListener().onHorizontalFling(
                        velocityX > 0 ? GestureCallback.SwipeDirection.POSITIVE :
                                GestureCallback.SwipeDirection.NEGATIVE);
            } else if (Math.abs(velocityX) <= Math.abs(velocityY) && Math.abs(velocityY) > 1000) {
                callback.getListener().onVerticalFling(
                        velocityY > 0 ? GestureCallback.SwipeDirection.POSITIVE :
                                GestureCallback.SwipeDirection.NEGATIVE);
            }
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Before a scroll starts, events only test the 60-pixel threshold, and the event that
        // crosses it is not forwarded; only later events reach the handlers.
        if (!scrollStarted.getValue()) {
            if (distance(e1, e2) >= 60)
                startScroll(e1, e2, scrollStarted, isHorizontal);
        } else
            handleScroll(e2, distanceX, distanceY, isHorizontal, callback);

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (callback.hasListener())
            callback.getListener().onSingleTap(e);

        return super.onSingleTapConfirmed(e);
    }
}
