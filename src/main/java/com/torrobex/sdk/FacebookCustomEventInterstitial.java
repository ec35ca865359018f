/*
 * Adapts a Facebook InterstitialAd to the interstitial custom event. requestAd reads the
 * placement, builds the ad with this object as its listener and keeps the caller's listener;
 * unlike the card and in-stream adapters, it takes no size. show checks the ad before calling it
 * and reports failures as 101, while the displayed and dismissed events come back through the
 * listener methods below. onDestroy releases the ad and clears both fields.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCustomEventInterstitial extends CECustomEventInterstitial implements InterstitialAdListener {
    private static final String logTag = "FacebookCustomEventInterstitial";

    /**
     * Both fields are set by requestAd and cleared together in onDestroy.
     */
    private InterstitialAd facebookInterstitial = null;
    private CECustomEventInterstitialListener listener = null;

    @Override
    public void requestAd(Context context, CECustomEventInterstitialListener listener,
            Map<String, Object> extrasObj, Map<String, Object> overrideExtras) {
        String placement = CustomEventUtil.getExtrasString("placement", extrasObj, overrideExtras);
        if (null == placement) {
            String errorMsg = "Request ad failed, Placement id is null";
            Log.w(logTag, errorMsg);
            // Error 103 is reported, and the listener is not kept.
            CustomEventUtil.onError(listener, 103, errorMsg);
            return;
        }
        Log.d(logTag, "Placement id is: " + placement);
        this.listener = listener;
        facebookInterstitial = new InterstitialAd(context, placement);
        facebookInterstitial.setAdListener(this);
        facebookInterstitial.a();
    }

    @Override
    public void show() {
        // Covers show before requestAd, show after onDestroy, and the case where the ad's c()
        // check returns false; each reports 101 and returns.
        if (null == facebookInterstitial || !facebookInterstitial.c()) {
            String errorMsg = "Interstitial ad does not ready";
            Log.d(logTag, errorMsg);
            CustomEventUtil.onError(listener, 101, errorMsg);
            return;
        }
        // onAdShown is sent from onInterstitialDisplayed, once the provider displays the ad.
        if (facebookInterstitial.d()) {
            Log.d(logTag, "Interstitial ad show successfully");
        } else {
            // A false result here is also reported as 101 through onAdFailed, so a listener can
            // see a failure after an earlier onAdLoaded.
            String errorMsg = "Interstitial ad the show failed";
            Log.d(logTag, errorMsg);
            CustomEventUtil.onError(listener, 101, errorMsg);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Interstitial ad destroy");
        if (null != facebookInterstitial) {
            this.facebookInterstitial.b();
            this.facebookInterstitial.setAdListener((InterstitialAdListener) null);
            facebookInterstitial = null;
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
    public void onError(Ad ad, AdError adError) {
        Log.d(logTag, "Failed to load interstitial ad, Error: " +
                (null == adError ? String.valueOf(AdError.b) : String.valueOf(adError.a())));
        // A null error gives 101. Code 1001 gives 102 and any other code gives 105, carrying the
        // Facebook code and message.
        if (null == adError) {
            CustomEventUtil.onError(
                    listener, 101,
                    "Failed to load interstitial ad, AdError is null");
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
        Log.d(logTag, "Interstitial ad loaded successfully");
        if (listener != null) {
            JSONObject extra = new JSONObject();

            try {
                extra.put("provider", "FAN");
            } catch (JSONException ignore) {}

            // Unlike the card adapter, only the extra is passed; no ad object reaches the
            // listener.
            listener.onAdLoaded(extra);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(logTag, "Interstitial ad clicked");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(logTag, "Interstitial ad impression");
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Log.d(logTag, "Interstitial ad shown");
        if (listener != null) {
            // onAdShown is sent from here rather than from show, so it follows the provider's own
            // display event.
            listener.onAdShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Log.d(logTag, "Interstitial ad dismissed");
        if (listener != null) {
            // Dismissal releases nothing; the ad stays held until onDestroy.
            listener.onAdDismissed();
        }
    }
}
