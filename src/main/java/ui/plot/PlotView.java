/*
 * Bundles the parts of a chart behind one object that a host view forwards its work to. One
 * ChartState is created and shared by the renderer and the touch controller, and the sizer reads
 * it when measuring. Drawing, measuring, attribute reading and touch handling each delegate to a
 * single one of these parts.
 */
package ui.plot;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.chart.ChartRenderer;
import ui.chart.ChartSizer;
import ui.chart.TouchController;
import ui.chart.decor.ChartDecorator;
import ui.chart.model.ChartState;

public class PlotView {
    private ChartState state = new ChartState();
    private ChartRenderer renderer = new ChartRenderer(state);
    private ChartSizer sizer = new ChartSizer();
    private TouchController touchController = new TouchController(state);

    public void draw(@NonNull Canvas canvas) {
        renderer.draw(canvas);
    }

    @NonNull
    public ChartState getState() {
        if (state == null) {
            state = new ChartState();
        }
        return state;
    }

    /**
     * Only the touch controller receives XML attributes; touch events go to it as well.
     */
    public void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        touchController.readAttributes(context,  attrs);
    }

    public Pair<Integer, Integer> measure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizer computes the result from the shared state and both measure specs, so the size
        // follows what the renderer and touch controller see.
        return sizer.measure(state, widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(@Nullable ChartRenderer.ChartListener listener) {
        this.renderer.setListener(listener);
    }

    public void onTouchEvent(@Nullable MotionEvent event) {
        // A null event is passed through unchanged, so the touch controller decides how to handle
        // it.
        touchController.onTouchEvent(event);
    }

    public void setDecorator(@Nullable ChartDecorator decorator) {
        renderer.setDecorator(decorator);
    }

}
