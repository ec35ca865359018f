/*
 * Adapts a Facebook NativeAd to the native custom event. requestAd reads the placement and wraps a
 * new NativeAd and the caller's listener in a FacebookNativeAd, which loads the ad with itself as
 * the ad's listener. Once loaded, that same wrapper is handed to the listener as the
 * CEBaseNativeAd. It serves text, images, the media view and view registration straight from the
 * Facebook object, and it relays media events. onDestroy delegates to the wrapper's destroy, after
 * which the content getters return null and callbacks are dropped.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCustomEventNative extends CECustomEventNative {
    private static final String logTag = "FacebookCustomEventNative";

    /**
     * This is the only state the outer class keeps; everything else lives in the wrapper.
     */
    private FacebookNativeAd nativeAd = null;

    @Override
    public void requestAd(Context context, CECustomEventNativeListener listener,
            CEAdSize adSize, Map<String, Object> extrasObj,
            Map<String, Object> overrideExtras) {
        String placement = CustomEventUtil.getExtrasString("placement", extrasObj, overrideExtras);
        if (null == placement) {
            String errorMsg = "Request ad failed, Placement id is null";
            Log.w(logTag, errorMsg);
            // Error 103 is reported and no wrapper is created.
            CustomEventUtil.onError(listener, 103, errorMsg);
            return;
        }
        Log.d(logTag, "Placement id is: " + placement);

        // Here the listener goes to the wrapper, not to a field of this class.
        nativeAd = new FacebookNativeAd(
                context, new NativeAd(context, placement), listener);
        nativeAd.loadAd();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Native ad destroy");
        if (null != nativeAd) {
            nativeAd.destroy();
            nativeAd = null;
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

    /**
     * Acts as the NativeAd's listener, as the MediaView's listener and as the ad object the caller
     * receives. The content and registration methods check nativeAd first, so after destroy they
     * do nothing or return null.
     */
    static class FacebookNativeAd extends CEBaseNativeAd implements AdListener, MediaViewListener {
        private static final String logTag = FacebookCustomEventNative.class.getSimpleName();

        private Context context = null;
        private NativeAd nativeAd = null;
        private MediaView mediaView = null;
        private CECustomEventNativeListener listener = null;
        /**
         * Starts at -1, so the first positive volume counts as an unmute. A first report of 0
         * fires nothing, since -1 is not above 0.
         */
        private float lastVolume = -1f;

        FacebookNativeAd(Context ctx, NativeAd ad, CECustomEventNativeListener l) {
            // The application context is kept for building the MediaView later; ctx must not be
            // null.
            context = ctx.getApplicationContext();
            nativeAd = ad;
            listener = l;
        }

        void loadAd() {
            // Does nothing after destroy has cleared nativeAd.
            if (nativeAd != null) {
                nativeAd.setAdListener(this);
                nativeAd.b();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Log.d(logTag, "Failed to load native ad, Error: " +
                    (null == adError ? String.valueOf(AdError.b) : String.valueOf(adError.a())));
            // A null error gives 101. Code 1001 gives 102 and any other code gives 105, with the
            // Facebook code and message.
            if (null == adError) {
                CustomEventUtil.onError(
                        listener, 101,
                        "Failed to load native ad, AdError is null");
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
            // The load counts only when the callback is for the wrapped ad and the ad's further
            // check passes; then the wrapper itself goes to onAdLoaded. Otherwise error 104 with
            // sub-code 0 is reported.
            if (nativeAd != null && nativeAd.equals(ad) && nativeAd.d()) {
                Log.d(logTag, "Native ad loaded successfully");
                if (listener != null) {
                    listener.onAdLoaded(this);
                }
            } else {
                String errorMsg = "Native ad loaded failed";
                Log.d(logTag, errorMsg);
                CustomEventUtil.onError(
                        listener, 104, 0, errorMsg);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            Log.d(logTag, "Native ad clicked");
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Log.d(logTag, "Native ad impression");
            if (listener != null) {
                listener.onAdImpression();
            }
        }

        @Override
        public void destroy() {
            // Each part is guarded and nulled, so destroy can run twice.
            if (null != mediaView) {
                mediaView.a();
                mediaView = null;
            }
            if (null != nativeAd) {
                nativeAd.c();
                nativeAd.setAdListener((AdListener) null);
                nativeAd = null;
                listener = null;
            }
        }

        @Override
        public String getAdTitle() {
            // The text getters read straight from the Facebook ad on each call and give null after
            // destroy.
            return nativeAd == null ? null : (nativeAd.g());
        }

        @Override
        public String getAdBody() {
            return nativeAd == null ? null : (nativeAd.h());
        }

        @Override
        public String getAdCallToAction() {
            return nativeAd == null ? null : (nativeAd.i());
        }

        @Override
        public CEImage getAdCover() {
            if (nativeAd == null) {
                return null;
            }
            // A new CEImage is built on every call from three values of the same Facebook object.
            return new CEImage(
                    nativeAd.f().a(), nativeAd.f().b(), nativeAd.f().c());
        }

        @Override
        public CEImage getAdIcon() {
            if (nativeAd == null) {
                return null;
            }
            return new CEImage(
                    nativeAd.e().a(), nativeAd.e().b(), nativeAd.e().c());
        }

        @Override
        public void clear(View container) {
            // Nothing to clear.
        }

        @Override
        public void prepare(View container) {
            // Nothing to prepare.
        }

        @Override
        public JSONObject getExtra() {
            // A new object is built on each call, with the same provider tag the other adapters
            // send.
            JSONObject extra = new JSONObject();

            try {
                extra.put("provider", "FAN");
            } catch (JSONException ignore) {}

            return extra;
        }

        @Override
        public void registerViewForInteraction(View view) {
            if (nativeAd != null) {
                nativeAd.registerViewForInteraction(view);
            }
        }

        /**
         * Works like the single-view form but passes the clickable views list through unchanged.
         */
        public void registerViewForInteraction(View view, List clickableViews) {
            if (nativeAd != null) {
                nativeAd.registerViewForInteraction(view, clickableViews);
            }
        }

        @Override
        public void unRegisterViewForInteraction() {
            if (nativeAd != null) {
                nativeAd.r();
            }
        }

        @Override
        public View getMediaView() {
            // Built once from the application context and cached, and it registers this wrapper
            // for the media callbacks below. Before a load it is still built, but after destroy
            // null is returned.
            if (null == mediaView && nativeAd != null) {
                mediaView = new MediaView(context);
                mediaView.setNativeAd(nativeAd);
                mediaView.setListener(this);
            }
            return mediaView;
        }

        @Override
        public CEImage getPrivacyInformationIcon() {
            if (nativeAd == null) {
                return null;
            }
            return new CEImage(
                    nativeAd.j().a(), nativeAd.j().b(), nativeAd.j().c());
        }

        @Override
        public void onPlay(MediaView nativeAdVideo) {
            Log.d(logTag, "Native ad play");
            if (null != listener) {
                listener.onAdStart();
            }
        }

        @Override
        public void onVolumeChange(MediaView nativeAdVideo, float percent) {
            Log.d(logTag, "Native ad volume change: " + percent);
            // Only crossings between zero and positive fire events; for example, 0.5, 0, 0, 0.8
            // after the start give unmute, mute, nothing, unmute.
            if (lastVolume == percent) {
                return;
            } else if (lastVolume > 0 && percent <= 0) {
                if (null != listener) {
                    listener.onAdMute();
                }
            } else if (lastVolume <= 0 && percent > 0) {
                if (null != listener) {
                    listener.onAdUnmute();
                }
            }
            // Updated on every change, even one that crosses nothing, such as 0.5 to 0.3.
            lastVolume = percent;
        }

        @Override
        public void onPause(MediaView nativeAdVideo) {
            // Pauses are only logged, not forwarded.
            Log.d(logTag, "Native ad pause");
        }

        @Override
        public void onComplete(MediaView nativeAdVideo) {
            Log.d(logTag, "Native ad complete");
            if (null != listener) {
                listener.onAdEnd();
            }
        }

        @Override
        public void onEnterFullscreen(MediaView nativeAdVideo) {
            // Full-screen transitions are only logged.
            Log.d(logTag, "Native ad enter full screen");
        }

        @Override
        public void onExitFullscreen(MediaView nativeAdVideo) {
            Log.d(logTag, "Native ad exit full screen");
        }

        @Override
        public void onFullscreenBackground(MediaView nativeAdVideo) {
            Log.d(logTag, "Native ad full screen background");
        }

        @Override
        public void onFullscreenForeground(MediaView nativeAdVideo) {
            Log.d(logTag, "Native ad full screen foreground");
        }
    }
}
