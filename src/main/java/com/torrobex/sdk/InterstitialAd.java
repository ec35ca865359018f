/*
 * Wraps an engine ad controller as a full-screen interstitial ad. The constructors build the
 * controller and a main-looper handler, the load methods pass a request to it, and its events come
 * back through one internal listener. That listener either posts each event to the main thread or
 * dispatches it in place. The dispatch methods then forward it, with this ad attached, to
 * whichever request and display listeners are set, logging any exception instead of letting it
 * escape. The internal listener is handed to the engine only by setting a non-null listener or by
 * loadAdAsync, and the deprecated listener type is adapted onto the newer listener pair.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.engine.ad.AdController;
import com.engine.ad.os.MainLooperHandler;
import com.torrobex.sdk.util.ErrorLogger;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InterstitialAd extends Ad {

    /**
     * Posts callbacks onto the main looper; built in initialize, so it is set once any constructor
     * has run.
     */
    private Handler handler = null;
    /**
     * Controller that does the loading, showing and state keeping; nearly every public getter and
     * setter below delegates to it.
     */
    private AdController engine = null;
    /**
     * Kept so close can pass it back to the controller.
     */
    private Context context = null;
    /**
     * Default request used by the parameterless and timeout-only loadAd overloads; loadAd(long,
     * RequestInfo) replaces it when given a non-null request.
     */
    private RequestInfo requestInfo = null;
    /**
     * Deprecated caller listener; the wrappers built in the deprecated setAdListener read this
     * field at each call rather than capturing the parameter.
     */
    private InterstitialAdListener adListener = null;
    /**
     * Receives display, dismissal, click, impression, mute and video events.
     */
    private CEInterstitialAdListener ceAdListener = null;
    /**
     * Receives load outcomes, success or error; set by the deprecated setAdListener or by
     * loadAdAsync.
     */
    private CEAdRequestListener ceRequestListener = null;
    /**
     * Last error reported through dispatchError, cleared by a successful load; loadAdInstant reads
     * it to build its result.
     */
    private AdError error = null;

    /**
     * The single listener registered with the engine. Each event is posted to the main-thread
     * handler when the current load is asynchronous or when it arrives off the main thread;
     * otherwise it is dispatched at once on the current thread.
     */
    private final __InterstitialAdListener internalListener = new __InterstitialAdListener() {
        @Override
        public void onError(final AdError error) {
            // Errors are posted only for asynchronous loads, with no thread check, so an error
            // reported during a synchronous load is stored in the error field on the calling
            // thread before requestLoad returns and loadAdInstant builds its result.
            if (async) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchError(error);
                    }
                });
            } else {
                dispatchError(error);
            }
        }

        // Leaving the application and rewards have no counterpart in the caller-facing listeners,
        // so they are dropped.
        @Override
        public void onAdLeftApplication() {
            // ignore
        }

        @Override
        public void onAdLoaded() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdLoaded();
                    }
                });
            } else {
                dispatchAdLoaded();
            }
        }

        @Override
        public void onInterstitialDisplayed() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchDisplayed();
                    }
                });
            } else {
                dispatchDisplayed();
            }

        }

        @Override
        public void onInterstitialDismissed() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchDismissed();
                    }
                });
            } else {
                dispatchDismissed();
            }
        }

        @Override
        public void onRewarded() {
            // ignore
        }

        @Override
        public void onAdClicked() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchClicked();
                    }
                });
            } else {
                dispatchClicked();
            }
        }

        @Override
        public void onAdImpression() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchImpression();
                    }
                });
            } else {
                dispatchImpression();
            }
        }

        @Override
        public void onAdMute() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchMute();
                    }
                });
            } else {
                dispatchMute();
            }
        }

        @Override
        public void onAdUnmute() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchUnmute();
                    }
                });
            } else {
                dispatchUnmute();
            }
        }

        @Override
        public void onVideoStart() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchVideoStart();
                    }
                });
            } else {
                dispatchVideoStart();
            }
        }

        @Override
        public void onVideoEnd() {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchVideoEnd();
                    }
                });
            } else {
                dispatchVideoEnd();
            }
        }

        // current and total are final so the posted Runnable can capture them; they are passed on
        // unchanged.
        @Override
        public void onVideoProgress(final int current, final int total) {
            if (async || !isMainThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchVideoProgress(current, total);
                    }
                });
            } else {
                dispatchVideoProgress(current, total);
            }
        }
    };

    /**
     * Starts from an empty request with no placement; a placement can still come through the
     * RequestInfo given to a load call.
     */
    public InterstitialAd(Context context) {
        requestInfo = new RequestInfo();
        initialize(context, null, requestInfo);
    }

    @Deprecated
    public InterstitialAd(Context context, String placement) {
        requestInfo = new RequestInfo();
        requestInfo.setPlacement(placement);
        initialize(context, null, requestInfo);
    }

    /**
     * icc goes to the controller unchanged; the constructors without it pass null.
     */
    @Deprecated
    public InterstitialAd(Context context, String placement, Map<String, Object> icc) {
        requestInfo = new RequestInfo();
        requestInfo.setPlacement(placement);
        initialize(context, icc, requestInfo);
    }

    public InterstitialAd(Context context, Map<String, Object> icc) {
        requestInfo = new RequestInfo();
        initialize(context, icc, requestInfo);
    }

    /**
     * Every delegate dereferences engine, so this must run before any other method. The handler is
     * bound to the main looper explicitly, so an ad built on a background thread still delivers
     * posted callbacks on the main thread.
     */
    private void initialize(Context context, Map<String, Object> icc, RequestInfo requestInfo) {
        engine = new AdController(context, icc, requestInfo);
        this.context = context;
        this.handler = new MainLooperHandler(Looper.getMainLooper());
    }

    /**
     * Adapts the deprecated listener onto both newer listener slots, replacing any listeners set
     * earlier, including one from loadAdAsync. Each wrapper catches and logs exceptions from the
     * caller's code, so one failing callback does not stop the event flow. Passing null clears
     * both slots and the engine's internal listener.
     */
    @Deprecated
    public void setAdListener(final InterstitialAdListener listener) {
        adListener = listener;

        if (listener == null) {
            engine.setInternalListener((__InterstitialAdListener) null);
            ceRequestListener = null;
            ceAdListener = null;
        } else {
            // Load outcomes map one to one onto the deprecated onAdLoaded and onError.
            ceRequestListener = new CEAdRequestListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    try {
                        adListener.onError(ad, error);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        adListener.onAdLoaded(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };
            ceAdListener = new CEInterstitialAdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        adListener.onAdClicked(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdImpression(Ad ad) {
                    try {
                        adListener.onAdImpression(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdMute(Ad ad) {
                    try {
                        adListener.onAdMute(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdUnmute(Ad ad) {
                    try {
                        adListener.onAdUnmute(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoStart(Ad ad) {
                    try {
                        adListener.onVideoStart(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoEnd(Ad ad) {
                    try {
                        adListener.onVideoEnd(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoProgress(Ad ad, int current, int total) {
                    try {
                        adListener.onVideoProgress(ad, current, total);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                // The newer listener's displayed and dismissed callbacks map onto the deprecated
                // interstitial-specific names.
                @Override
                public void onAdDisplayed(Ad ad) {
                    try {
                        adListener.onInterstitialDisplayed(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdDismissed(Ad ad) {
                    try {
                        adListener.onInterstitialDismissed(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };
            engine.setInternalListener(internalListener);
        }
    }

    /**
     * Stores the error before notifying so loadAdInstant can return it even when no request
     * listener is set. The catch matters for a listener given to loadAdAsync, which is called
     * directly, while the deprecated wrappers already catch on their own.
     */
    private void dispatchError(final AdError error) {
        try {
            this.error = error;

            if (ceRequestListener != null) {
                ceRequestListener.onError(this, error);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdLoaded() {
        try {
            // Clearing here keeps a stale error from an earlier failed load out of later results.
            this.error = null;

            if (ceRequestListener != null) {
                ceRequestListener.onAdLoaded(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * All display-side dispatchers share this shape: ceAdListener is read when the dispatcher
     * runs, not when the event was posted, so a listener removed in between is skipped, and
     * exceptions are logged.
     */
    private void dispatchDisplayed() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdDisplayed(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchDismissed() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdDismissed(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchClicked() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdClicked(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchImpression() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdImpression(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchMute() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdMute(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchUnmute() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onAdUnmute(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchVideoStart() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onVideoStart(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchVideoEnd() {
        try {
            if (ceAdListener != null) {
                ceAdListener.onVideoEnd(this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchVideoProgress(final int current, final int total) {
        try {
            if (ceAdListener != null) {
                ceAdListener.onVideoProgress(this, current, total);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Replaces only the display listener; the request listener stays. Null clears the engine's
     * internal listener, and since load outcomes travel through that same listener, a request
     * listener set by loadAdAsync stops being fed too.
     */
    public void setAdListener(final CEInterstitialAdListener listener) {
        ceAdListener = listener;

        if (listener == null) {
            engine.setInternalListener((__InterstitialAdListener) null);
        } else {
            engine.setInternalListener(internalListener);
        }
    }

    /**
     * A zero timeout makes this a synchronous load, with doLoad false, using the stored request.
     */
    @Deprecated
    public void loadAd() {
        loadAd(0L, requestInfo);
    }

    @Deprecated
    public void loadAd(long timeout) {
        loadAd(timeout, requestInfo);
    }

    /**
     * A non-null request becomes the stored default and the timeout is written into it, so the
     * caller's object changes too. The load is asynchronous only for a positive timeout:
     * loadAd(5000, r) sets r's timeout to 5000 and passes doLoad true, while loadAd(0, null)
     * reuses the stored request with doLoad false.
     */
    @Deprecated
    public void loadAd(long timeout, RequestInfo requestInfo) {
        if (requestInfo != null) {
            this.requestInfo = requestInfo;
        }

        this.requestInfo.setTimeout(timeout);

        requestLoad(true, -1, this.requestInfo, (timeout > 0));
    }

    /**
     * Unlike the overload above, the request is neither stored nor altered. A null request falls
     * back to requestLoad's default with a synchronous load.
     */
    @Deprecated
    public void loadAd(RequestInfo requestInfo) {
        requestLoad(true, -1, requestInfo, (requestInfo != null && requestInfo.getTimeout() > 0));
    }

    /**
     * Asynchronous regardless of the request's timeout. The listener replaces the current request
     * listener, and the internal listener is registered here so results flow even without a
     * setAdListener call.
     */
    public void loadAdAsync(RequestInfo requestInfo, final CEAdRequestListener listener) {
        this.ceRequestListener = listener;
        engine.setInternalListener(internalListener);

        requestLoad(true, -1, requestInfo, true);
    }

    /**
     * Synchronous load that reports its outcome in the return value instead of a callback. error
     * is cleared first so an earlier failure cannot leak into this result, which holds whatever
     * dispatchError recorded during the load, or null.
     */
    public CERequestResult loadAdInstant(RequestInfo requestInfo) {
        error = null;
        requestLoad(true, -1, requestInfo, false);

        return new CERequestResult(error);
    }

    /**
     * Shared entry for all loads; pickVideo and openDelay pass straight through, and every caller
     * here uses true and -1. A null request is replaced by one with a zero timeout and the
     * engine's current placement.
     */
    void requestLoad(boolean pickVideo, long openDelay, RequestInfo requestInfo, boolean doLoad) {
        if (requestInfo == null) {
            requestInfo = new RequestInfo();
            requestInfo.setTimeout(0);
            requestInfo.setPlacement(engine.getPlacement());
        }

        // The inherited timeout and async fields are set before engine.load so any callback fired
        // during the load sees this load's mode; internalListener reads async to decide whether to
        // post.
        timeout = requestInfo.getTimeout();
        async = doLoad;
        engine.load(pickVideo, openDelay, requestInfo, doLoad);
    }

    public void show() {
        engine.show();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose) {
        engine.setAutoCloseWhenEngaged(autoClose);
    }

    /**
     * The offsets go straight to the controller's showAt.
     */
    public void show(int xOffset, int yOffset) {
        engine.showAt(xOffset, yOffset);
    }

    /**
     * Destroys the controller, then clears all three listeners. This object does not clear the
     * engine's internal listener, but every dispatcher null-checks its target, so an event
     * delivered or already posted after this point is dropped.
     */
    @Override
    public void destroy() {
        engine.destroy();

        ceRequestListener = null;
        ceAdListener = null;
        adListener = null;
    }

    /**
     * Passes back the context stored at construction.
     */
    public void close() {
        engine.close(context);
    }

    @Override
    public int getAdId() {
        return engine.getAdId();
    }

    @Override
    public String getEngageUrl() {
        return engine.getEngageUrl();
    }

    @Override
    public boolean hasVideoContent() {
        return engine.hasVideoContent();
    }

    @Override
    public void setSize(final Rect size) {
        engine.setSize(size);
    }

    @Override
    public Rect getSize() {
        return engine.getSize();
    }

    @Override
    public boolean isValid() {
        return engine.isValid();
    }

    @Override
    public long getTotalFileSize() {
        return engine.getTotalFileSize();
    }

    @Override
    public String getCampaignId() {
        return engine.getCampaignId();
    }

    @Override
    public String getPlacement() {
        return engine.getPlacement();
    }

    @Override
    public String getToken() {
        return engine.getToken();
    }

    @Override
    public int getPlace() {
        return engine.getPlace();
    }

    @Override
    public int getAdSeqNum() {
        return engine.getAdSeqNum();
    }

    @Override
    public int getAdBreakType() {
        return engine.getAdBreakType();
    }

    @Override
    public long getAdBreakValue() {
        return engine.getAdBreakValue();
    }

    @Override
    public long getCuePointProgressTime() {
        return engine.getCuePointProgressTime();
    }

    @Override
    public void setCuePointProgressTime(long progressTime) {
        engine.setCuePointProgressTime(progressTime);
    }

    @Override
    public int getCuePointType() {
        return engine.getCuePointType();
    }

    @Override
    public long getCuePointValue() {
        return engine.getCuePointValue();
    }

    @Override
    public void setCuePointValue(long cuePointValue) {
        engine.setCuePointValue(cuePointValue);
    }

    /**
     * Returns null when there is no engine; the context argument, not the stored one, is passed
     * on.
     */
    @Override
    public String getVideoCoverPath(Context context) {
        String videoCoverPath = null;
        if (engine != null) {
            videoCoverPath = engine.getVideoCoverPath(context);
        }
        return videoCoverPath;
    }

    @Override
    public JSONObject getExtra() {
        return engine.getExtra();
    }

    /**
     * View obstruction registration is accepted and ignored for this ad type.
     */
    @Override
    public void registerViewObstruction(List<View> views) {
        // do nothing
    }
    @Override
    public void registerViewObstruction(View view) {
        // do nothing
    }

    /**
     * Engine-facing callbacks without an Ad argument; the dispatch methods supply this wrapper as
     * the ad. onAdLeftApplication and onRewarded are part of the contract but have no dispatcher
     * here.
     */
    public interface __InterstitialAdListener {
        void onAdLeftApplication();
        void onRewarded();
        void onAdClicked();
        void onAdImpression();
        void onAdLoaded();
        void onError(final AdError error);
        void onInterstitialDisplayed();
        void onInterstitialDismissed();
        void onAdMute();
        void onAdUnmute();
        void onVideoStart();
        void onVideoEnd();
        void onVideoProgress(final int current, final int total);
    }

    /**
     * Single listener covering both load outcomes and display events; the deprecated setAdListener
     * splits it into the request and ad listeners.
     */
    @Deprecated
    public interface InterstitialAdListener {

        void onAdLoaded(Ad ad);

        void onError(Ad ad, AdError error);

        void onInterstitialDisplayed(Ad ad);

        void onInterstitialDismissed(Ad ad);

        void onAdClicked(Ad ad);

        void onAdImpression(Ad ad);

        void onAdMute(Ad ad);

        void onAdUnmute(Ad ad);

        void onVideoStart(Ad ad);

        void onVideoEnd(Ad ad);

        void onVideoProgress(Ad ad, int current, int total);

    }
}
