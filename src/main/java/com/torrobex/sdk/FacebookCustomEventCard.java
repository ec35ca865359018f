/*
 * Adapts a Facebook AdView to the card custom event. requestAd reads the placement, builds the
 * view with this object as its listener and keeps the caller's listener. Each Facebook callback is
 * then forwarded to that listener if it is still set. onDestroy releases the view and clears both
 * fields, so callbacks after it reach no one.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCustomEventCard extends CECustomEventCard implements AdListener {
    private static final String logTag = "FacebookCustomEventCard";

    private AdView facebookCard = null;
    private CECustomEventCardListener listener = null;

    @Override
    public void requestAd(Context context, CECustomEventCardListener listener,
            CEAdSize adSize, Map<String, Object> extrasObj,
            Map<String, Object> overrideExtras) {
        String placement = CustomEventUtil.getExtrasString("placement", extrasObj, overrideExtras);
        // A missing placement is reported as error 103 straight to the given listener, before that
        // listener is stored, and no view is built.
        if (null == placement) {
            String errorMsg = "Request ad failed, Placement id is null";
            Log.w(logTag, errorMsg);
            CustomEventUtil.onError(listener, 103, errorMsg);
            return;
        }
        Log.d(logTag, "Placement id is: " + placement);
        // Stored before the view is built and its calls are made, so any callback they trigger can
        // reach it.
        this.listener = listener;
        this.facebookCard = new AdView(context, placement, AdSize.e);
        this.facebookCard.setAdListener(this);
        facebookCard.c();
        facebookCard.a();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Card ad destroy");
        // Guarded, so calling onDestroy twice or before any request does nothing.
        if (this.facebookCard != null) {
            facebookCard.b();
            facebookCard.setAdListener(null);
            facebookCard = null;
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
        Log.d(logTag, "Failed to load card ad, Error: " +
                (null == adError ? String.valueOf(AdError.b) : String.valueOf(adError.a())));
        // A null error maps to 101. Facebook code 1001 maps to 102 and any other code to 105, both
        // passing the Facebook code and message through; for example, code 1002 gives 105.
        if (null == adError) {
            CustomEventUtil.onError(
                    listener, 101, "Failed to load card ad, AdError is null");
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
        Log.d(logTag, "Card ad loaded successfully");
        if (listener != null) {
            JSONObject extra = new JSONObject();

            try {
                extra.put("provider", "FAN");
            } catch (JSONException ignore) {
            }

            // The AdView itself is handed over with an extra of {"provider": "FAN"}.
            listener.onAdLoaded(this.facebookCard, extra);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.d(logTag, "Card ad clicked");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(logTag, "Card ad impression");
        if (listener != null) {
            listener.onAdImpression();
        }
    }
}
