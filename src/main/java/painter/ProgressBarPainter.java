/*
 * Draws the layers of a progress chart on an Android Canvas by handing each layer to its own
 * painter object. The constructor builds all ten painters from one anti-aliased fill Paint and the
 * same ChartData, so any setting a painter changes on that shared Paint is still in place for the
 * next painter that draws. setMetrics stores the position, duration and length that the draw
 * methods pass on. The class decides neither which layers appear nor their order: the caller picks
 * the draw methods to call, and their call order sets the stacking on the canvas.
 */
package painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import model.ChartData;

import chart.ChartDecorator;

import painters.ArcPainter;
import painters.BackgroundPainter;
import painters.BubblePainter;
import painters.GlowPainter;
import painters.LabelsPainter;
import painters.RingPainter;
import painters.ShadowPainter;
import painters.ThumbPainter;
import painters.TicksPainter;
import painters.TrackPainter;

public class ProgressBarPainter {

    private BackgroundPainter background;
    private ArcPainter arc;
    private TrackPainter track;
    private RingPainter ring;
    private ThumbPainter thumb;
    private GlowPainter glow;
    private TicksPainter ticks;
    private ShadowPainter shadow;
    private BubblePainter bubble;
    private LabelsPainter labels;

    /**
     * These three ints stay 0 until setMetrics() is first called, so any draw made before that
     * passes zeros to the painters.
     */
    private int position;
    private int duration;
    private int length;

    public ProgressBarPainter(@NonNull ChartData data) {
        // This single Paint is shared by every painter, so no painter can rely on settings left
        // over from its own previous draw.
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        background = new BackgroundPainter(paint, data);
        track = new TrackPainter(paint, data);
        ticks = new TicksPainter(paint, data);
        shadow = new ShadowPainter(paint, data);
        bubble = new BubblePainter(paint, data);
        ring = new RingPainter(paint, data);
        thumb = new ThumbPainter(paint, data);
        arc = new ArcPainter(paint, data);
        glow = new GlowPainter(paint, data);
        labels = new LabelsPainter(paint, data);
    }

    public void drawBackground(@NonNull Canvas canvas, boolean loading) {
        if (track != null) {
            background.draw(canvas, position, loading, duration, length);
        }
    }

    public void drawTrack(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (track != null) {
            track.draw(canvas, decor, position, duration, length);
        }
    }

    public void drawArc(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (arc != null) {
            // The arc, bubble, thumb and shadow painters receive duration and length but not
            // position.
            arc.draw(canvas, decor, duration, length);
        }
    }

    public void drawRing(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (ring != null) {
            ring.draw(canvas, decor, position, duration, length);
        }
    }

    public void drawTicks(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (ticks != null) {
            ticks.draw(canvas, decor, position, duration, length);
        }
    }

    public void drawLabels(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (labels != null) {
            labels.draw(canvas, decor, position, duration, length);
        }
    }

    public void drawBubble(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (bubble != null) {
            bubble.draw(canvas, decor, duration, length);
        }
    }

    public void drawGlow(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (glow != null) {
            glow.draw(canvas, decor, position, duration, length);
        }
    }

    public void drawThumb(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (thumb != null) {
            thumb.draw(canvas, decor, duration, length);
        }
    }

    public void drawShadow(@NonNull Canvas canvas, @NonNull ChartDecorator decor) {
        if (shadow != null) {
            shadow.draw(canvas, decor, duration, length);
        }
    }

    /**
     * Only the values are stored here and nothing is redrawn, so the caller must draw again for
     * new metrics to show.
     */
    public void setMetrics(int position, int duration, int length) {
        this.position = position;
        this.duration = duration;
        this.length = length;
    }
}
