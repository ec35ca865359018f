/*
 * Adapts a Facebook InstreamVideoAdView to the in-stream custom event. requestAd reads the
 * placement, builds the view at the requested size converted to dp and registers this object as
 * its listener, and show can succeed only once, guarded by the shown flag. Load, click, impression
 * and completion callbacks are forwarded to the listener kept from requestAd. onDestroy releases
 * the view and clears that listener, so later callbacks are dropped.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InstreamVideoAdListener;
import com.facebook.ads.InstreamVideoAdView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCustomEventInStream extends CECustomEventInStream implements InstreamVideoAdListener {
    private static final String logTag = "FacebookCustomEventInStream";

    private InstreamVideoAdView facebookInStream = null;
    private CECustomEventInStreamListener listener = null;
    /**
     * Set only when the view's call in show returns true and never reset, so a failed show can be
     * retried but a successful one cannot repeat.
     */
    private boolean shown = false;

    @Override
    public void requestAd(Context context, CECustomEventInStreamListener listener,
            CEAdSize adSize, Map<String, Object> extrasObj,
            Map<String, Object> overrideExtras) {
        String placement = CustomEventUtil.getExtrasString("placement", extrasObj, overrideExtras);
        if (null == placement) {
            String errorMsg = "Request ad failed, Placement id is null";
            Log.w(logTag, errorMsg);
            // Error 103 goes to the given listener before it is stored.
            CustomEventUtil.onError(listener, 103, errorMsg);
            return;
        }
        Log.d(logTag, "Placement id is: " + placement);
        this.listener = listener;
        // getWidth and getHeight already turn FULL into screen pixels, and the pixels are then
        // scaled to dp; for example, 640x360 px at density 2.0 gives 320x180 dp.
        facebookInStream = new InstreamVideoAdView(
                context, placement, new AdSize(pixelsToDp(context, adSize.getWidth()), pixelsToDp(context, adSize.getHeight())));
        facebookInStream.setAdListener(this);
        facebookInStream.a();
    }

    @Override
    public void show() {
        // Repeat calls after a successful show return without any callback.
        if (shown) {
            return;
        }
        Log.d(logTag, "In-stream ad show");
        if (facebookInStream != null) {
            if (!facebookInStream.b()) {
                String errorMsg = "In-stream ad the show failed";
                Log.d(logTag, errorMsg);
                // A failure reports 101 and leaves shown false.
                CustomEventUtil.onError(listener, 101, errorMsg);
            } else {
                shown = true;
            }
        } else {
            // Reached when show comes before requestAd or after onDestroy.
            String errorMsg = "In-stream ad does not ready";
            Log.d(logTag, errorMsg);
            CustomEventUtil.onError(listener, 101, errorMsg);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "In-stream ad destroy");
        if (null != facebookInStream) {
            this.facebookInStream.c();
            this.facebookInStream.setAdListener(null);
            facebookInStream = null;
            listener = null;
        }
    }

    @Override
    public void onPause() {
        Log.d(logTag, "onPause()");
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume()");
    }

    @Override
    public void onAdVideoComplete(Ad ad) {
        Log.d(logTag, "In-stream ad complete");
        if (listener != null) {
            listener.onAdEnd();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.d(logTag, "Failed to load in-stream ad, Error: " +
                (null == adError ? String.valueOf(AdError.b) : String.valueOf(adError.a())));
        // This uses the same error mapping as the other adapters: null gives 101, code 1001 gives
        // 102 and anything else gives 105.
        if (null == adError) {
            CustomEventUtil.onError(
                    listener, 101,
                    "Failed to load in-stream ad, AdError is null");
        } else if (adError.a() != 1001) {
            CustomEventUtil.onError(
                    listener, 105, adError.a(), adError.b());
        } else {
            CustomEventUtil.onError(
                    listener, 102, adError.a(), adError.b());
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A load counts only if the callback is for this view and the view's further check passes.
        // Otherwise error 104 with sub-code 0 is reported instead of onAdLoaded.
        if (facebookInStream.equals(ad) && facebookInStream.d()) {
            Log.d(logTag, "In-stream ad loaded successfully");
            if (listener != null) {
                JSONObject extra = new JSONObject();

                try {
                    extra.put("provider", "FAN");
                } catch (JSONException ignore) {}

                listener.onAdLoaded(facebookInStream, extra);
            }
        } else {
            String errorMsg = "In-stream ad loaded failed";
            Log.d(logTag, errorMsg);
            CustomEventUtil.onError(
                    listener, 104, 0, errorMsg);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(logTag, "In-stream ad clicked");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(logTag, "In-stream ad impression");
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    private int pixelsToDp(Context context, final int pixels) {
        // The integer cast truncates: 301 px at density 2.0 gives 150 dp.
        return (int) (pixels / context.getResources().getDisplayMetrics().density);
    }
}
