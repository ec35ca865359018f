package com.torrobex.sdk;

import android.content.Context;
import android.util.TypedValue;

import com.core.common.util.Logger;

/**
 * Width and height of an ad in pixels, or the FULL / AUTO markers.
 */
public class CEAdSize {

    /**
     * The keyword for width in CEAdSize.
     */
    public static final String WIDTH = "ceadsize_width";

    /**
     * The keyword for height in CEAdSize
     */
    public static final String HEIGHT = "ceadsize_height";

    /**
     * Use FULL as width or height to make an AdSize that matches the screen's width or height.
     */
    public static final int FULL = -1;

    /**
     * Use AUTO as width or height to make an AdSize that fits that dimension automatically.
     */
    public static final int AUTO = -2;

    /**
     * Holds a pixel count, FULL (-1) or AUTO (-2). The constructor rejects anything below AUTO, so
     * these fields never hold less than -2.
     */
    private final int width;
    private final int height;
    private final Context context;

    /**
     * Creates a size in pixels. A width or height below AUTO is invalid and gives a 0x0 size.
     */
    public CEAdSize(Context context, int widthInPixel, int heightInPixel) {
        // If either dimension is invalid, both become 0, so a half-valid size never survives. Zero
        // itself is accepted as input.
        if (widthInPixel < AUTO) {
            Logger.log(getClass().getSimpleName(),
                    "Invalid width for Size: %s", new Object[]{widthInPixel});
            width = 0;
            height = 0;
        } else if (heightInPixel < AUTO) {
            Logger.log(getClass().getSimpleName(),
                    "Invalid height for Size: %s", new Object[]{heightInPixel});
            width = 0;
            height = 0;
        } else {
            width = widthInPixel;
            height = heightInPixel;
        }
        // Keeps the application context rather than an Activity. Null is allowed, and then every
        // screen lookup returns 0.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Both the width and the height are AUTO.
     */
    public static CEAdSize getSmartAuto(Context context) {
        return new CEAdSize(context, AUTO, AUTO);
    }

    /**
     * The width is the screen's width (FULL), and the height is AUTO.
     */
    public static CEAdSize getSmartFullWidth(Context context) {
        return new CEAdSize(context, FULL, AUTO);
    }

    /**
     * Converts dp to pixels; returns 0 without a context.
     */
    public static float dpToPixel(Context context, final float dp) {
        if (context == null) {
            return 0f;
        }
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Compares the raw stored values, including the FULL and AUTO markers. The context is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CEAdSize)) {
            return false;
        } else {
            CEAdSize s = (CEAdSize) o;

            return width == s.width && height == s.height;
        }
    }

    /**
     * @return The height of ad, or the screen height for FULL.
     */
    public int getHeight() {
        // FULL is resolved on each call from the current display metrics. AUTO comes back
        // unchanged as -2.
        if (height == FULL) {
            return getScreenHeight();
        }
        return height;
    }

    /**
     * @return The width of ad, or the screen width for FULL.
     */
    public int getWidth() {
        if (width == FULL) {
            return getScreenWidth();
        }
        return width;
    }

    /**
     * @return TRUE if the height is AUTO.
     */
    public boolean isAutoHeight() {
        return height == AUTO;
    }

    /**
     * @return TRUE if the width is AUTO.
     */
    public boolean isAutoWidth() {
        return width == AUTO;
    }

    /**
     * @return TRUE if the width should fit to screen, or the width value >= screen width.
     */
    public boolean isFullWidth() {
        // A fixed width at or above the screen width also counts as full, e.g. 1080 on a screen
        // 1080 pixels wide. Without a context, only the FULL marker qualifies.
        return width == FULL || (context != null && width > 0 && width >= getScreenWidth());
    }

    /**
     * @return TRUE if the height should fit to screen, or the height value >= screen height.
     */
    public boolean isFullHeight() {
        return height == FULL || (context != null && height > 0 && height >= getScreenHeight());
    }

    private int getScreenWidth() {
        return context == null ? 0 : (context.getResources().getDisplayMetrics().widthPixels);
    }

    private int getScreenHeight() {
        return context == null ? 0 : (context.getResources().getDisplayMetrics().heightPixels);
    }
}
