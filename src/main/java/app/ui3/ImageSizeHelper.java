/*
 * Rewrites image URLs by swapping the ".xs." size marker in them for a size tag picked from the
 * screen's density and width. A shared instance is set up by init and read back by getInstance, so
 * init must run before any caller uses getInstance, or that call returns null. Each public getter
 * checks its conditions in the same order and hands the chosen size to applySize, which maps it to
 * a tag for replaceSuffix.
 */
package app.ui3;

import android.content.Context;
import android.util.DisplayMetrics;

public class ImageSizeHelper {
    private enum ImageSize {
        LARGE,
        MEDIUM,
        SMALL,
        X_SMALL
    }

    private static ImageSizeHelper instance;
    /**
     * The context is used only to read the current display metrics on each call, so results follow
     * any change in those metrics.
     */
    private Context context;

    public static void init(Context context) {
        instance = new ImageSizeHelper(context);
    }

    public static ImageSizeHelper getInstance() {
        return instance;
    }

    public ImageSizeHelper(Context context) {
        this.context = context;
    }

    public String getSmallImageUrl(String url) {
        if(url == null) return "";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The checks run in order and the first match wins. For example, a 320 dpi screen 1080
        // pixels wide fails the TV check (320 is above 213), fails the wide check (1080 is under
        // 1920), fails both "below" checks (320 is not below 240 or 320) and ends at MEDIUM.
        if(metrics.densityDpi <= DisplayMetrics.DENSITY_TV && metrics.widthPixels <= 1280)
            return applySize(ImageSize.MEDIUM, url);
        else if(metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH && metrics.widthPixels >= 1920)
            return applySize(ImageSize.MEDIUM, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_HIGH)
            return applySize(ImageSize.SMALL, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH)
            return applySize(ImageSize.SMALL, url);
        else
            return applySize(ImageSize.MEDIUM, url);
    }

    public String getDefaultImageUrl(String url) {
        if(url == null) return "";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // For the same 320 dpi, 1080-pixel screen, the chain falls through to LARGE here. A 213
        // dpi screen 1920 pixels wide fails the first check on width and matches the second,
        // giving LARGE.
        if(metrics.densityDpi <= DisplayMetrics.DENSITY_TV && metrics.widthPixels <= 1280)
            return applySize(ImageSize.MEDIUM, url);
        else if(metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH && metrics.widthPixels >= 1920)
            return applySize(ImageSize.LARGE, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_HIGH)
            return applySize(ImageSize.SMALL, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH)
            return applySize(ImageSize.MEDIUM, url);
        else
            return applySize(ImageSize.LARGE, url);
    }

    public String getHighDensityImageUrl(String url) {
        if(url == null) return "";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Uses exactly the same thresholds and sizes as getDefaultImageUrl.
        if(metrics.densityDpi <= DisplayMetrics.DENSITY_TV && metrics.widthPixels <= 1280)
            return applySize(ImageSize.MEDIUM, url);
        else if(metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH && metrics.widthPixels >= 1920)
            return applySize(ImageSize.LARGE, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_HIGH)
            return applySize(ImageSize.SMALL, url);
        else if(metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH)
            return applySize(ImageSize.MEDIUM, url);
        else
            return applySize(ImageSize.LARGE, url);
    }

    public String getStillImageUrl(String url) {
        return getHighDensityImageUrl(url);
    }

    private String applySize(ImageSize size, String url) {
        // Each size maps to a short tag. X_SMALL maps to "xs", which leaves the URL unchanged.
        switch (size) {
            case X_SMALL:
                return replaceSuffix(url, "xs");
            case SMALL:
                return replaceSuffix(url, "sm");
            case MEDIUM:
                return replaceSuffix(url, "md");
            case LARGE:
                return replaceSuffix(url, "lg");
        }

        return url;
    }

    private String replaceSuffix(String url, String suffix) {
        if (url == null)
            return "";
        else
            return url.replace(".xs.", "." + suffix + ".");
    }
}
