/*
 * Presents an AdController as a rewarded video ad. Load calls go through startRequest to the
 * controller, which reports every lifecycle event to the private interstitialListener. That
 * listener either runs a dispatch method at once or posts it to the main-thread handler, and each
 * dispatch method forwards to the current CE listener, logging any exception it throws. The
 * deprecated RewardedVideoAdListener is adapted by wrapping it in a pair of CE listeners. The
 * controller reports nothing until setAdListener or loadAdAsync attaches interstitialListener, so
 * a listener should be set before loading, or loadAdAsync should be used.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adsdk.core.AdController;
import com.adsdk.core.util.MainLooperHandler;
import com.torrobex.sdk.internal.ErrorLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * Apart from listener handling and request setup, the Ad overrides below hand straight to
 * adController, so ad metadata, size and cue-point state live in the controller and not in this
 * object.
 */
public class RewardedVideoAd extends Ad {

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread; used for every
     * event when the request was async and for most events arriving off the main thread.
     */
    private Handler mainHandler = null;
    /**
     * Performs requests, display and closing, and holds the loaded ad's data; created in the
     * constructor with the same RequestInfo object this class keeps.
     */
    private AdController adController = null;
    private Context context = null;
    /**
     * Default request settings; loadAd(long, RequestInfo) replaces it with a non-null argument and
     * then writes the timeout into it.
     */
    private RequestInfo requestInfo = null;
    /**
     * Legacy listener, reached only through the adapter listeners built in the deprecated
     * setAdListener.
     */
    private RewardedVideoAdListener rewardedVideoAdListener = null;
    /**
     * Target of every dispatch method except dispatchError and dispatchAdLoaded.
     */
    private CERewardedVideoAdListener cERewardedVideoAdListener = null;
    /**
     * Receives only onError and onAdLoaded; set by the deprecated setAdListener or by loadAdAsync.
     */
    private CEAdRequestListener cEAdRequestListener = null;
    /**
     * Set by dispatchError, cleared by dispatchAdLoaded and at the start of loadAdInstant, and
     * read by loadAdInstant to build its result.
     */
    private AdError lastError = null;

    /**
     * No placement is set here; when a request passes no RequestInfo, startRequest asks the
     * controller for its placement instead.
     */
    public RewardedVideoAd(Context context) {
        super();

        this.context = context;
        this.mainHandler = new MainLooperHandler(Looper.getMainLooper());
        this.requestInfo = new RequestInfo();
        this.adController = new AdController(this.context, null, this.requestInfo);
    }

    @Deprecated
    public RewardedVideoAd(Context context, String placement) {
        super();

        this.context = context;
        this.mainHandler = new MainLooperHandler(Looper.getMainLooper());
        this.requestInfo = new RequestInfo();
        // The placement is written before the controller is built, and the controller is given
        // this same RequestInfo object.
        this.requestInfo.setPlacement(placement);
        this.adController = new AdController(this.context, null, this.requestInfo);
    }

    @Deprecated
    public interface RewardedVideoAdListener {

        public void onError(Ad ad, AdError error);
        public void onAdLoaded(Ad ad);
        public void onAdClicked(Ad ad);
        public void onAdImpression(Ad ad);
        public void onAdMute(Ad ad);
        public void onAdUnmute(Ad ad);
        public void onVideoStart(Ad ad);
        public void onVideoEnd(Ad ad);
        public void onVideoProgress(Ad ad, int totalMills, int progressMills);
        public void onRewardedVideoDisplayed(Ad ad);
        public void onRewardedVideoDismissed(Ad ad);
        public void onRewarded(Ad ad);
    }

    @Deprecated
    public void setAdListener(final RewardedVideoAdListener rewardedVideoAdListener) {
        this.rewardedVideoAdListener = rewardedVideoAdListener;

        if (this.rewardedVideoAdListener == null) {
            adController.setInterstitialListener((InterstitialAd.__InterstitialAdListener) null);
            cEAdRequestListener = null;
            cERewardedVideoAdListener = null;
        } else {
            // Each adapter method calls the legacy listener inside its own try block, so an
            // exception thrown by app code is logged here and never travels back into the dispatch
            // path.
            cEAdRequestListener = new CEAdRequestListener() {

                @Override
                public void onError(Ad ad, AdError error) {
                    try {
                        // The field is read at call time; after destroy() has nulled it, this call
                        // throws a NullPointerException, which the catch below logs.
                        RewardedVideoAd.this.rewardedVideoAdListener.onError(ad, error);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onAdLoaded(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };

            // Covers the playback, engagement and reward events; onAdDisplayed and onAdDismissed
            // map to the legacy displayed and dismissed names.
            cERewardedVideoAdListener = new CERewardedVideoAdListener() {

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onAdClicked(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdImpression(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onAdImpression(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdMute(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onAdMute(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdUnmute(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onAdUnmute(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoStart(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onVideoStart(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoEnd(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onVideoEnd(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onVideoProgress(Ad ad, int totalMills, int progressMills) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onVideoProgress(ad, totalMills, progressMills);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdDisplayed(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onRewardedVideoDisplayed(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onAdDismissed(Ad ad) {
                    try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onRewardedVideoDismissed(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }

                @Override
                public void onRewarded(Ad ad) {
                        try {
                        RewardedVideoAd.this.rewardedVideoAdListener.onRewarded(ad);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };

            // Attached only after both adapters are assigned, so the first event the controller
            // reports already finds them.
            adController.setInterstitialListener(interstitialListener);
        }
    }

    /**
     * Stores the error before notifying, so when the callback runs on the caller's thread
     * loadAdInstant can read it as soon as startRequest returns.
     */
    private void dispatchError(final AdError error) {
        try {
            lastError = error;

            if (cEAdRequestListener != null) {
                cEAdRequestListener.onError(RewardedVideoAd.this, error);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clearing lastError means a successful load after a failed one leaves no stale error for
     * loadAdInstant to report.
     */
    private void dispatchAdLoaded() {
        try {
            lastError = null;

            if (cEAdRequestListener != null) {
                cEAdRequestListener.onAdLoaded(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * This and each dispatch method below null-check cERewardedVideoAdListener and log any
     * exception, so an event arriving after destroy() or before a listener is set is dropped.
     */
    private void dispatchAdDisplayed() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdDisplayed(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdDismissed() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdDismissed(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdClicked() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdClicked(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdImpression() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdImpression(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdMute() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdMute(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchAdUnmute() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onAdUnmute(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchVideoStart() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onVideoStart(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchVideoEnd() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onVideoEnd(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Passes its two arguments to onVideoProgress in the order received.
     */
    private void dispatchVideoProgress(final int totalMills, final int progressMills) {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onVideoProgress(RewardedVideoAd.this, totalMills, progressMills);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dispatchRewarded() {
        try {
            if (cERewardedVideoAdListener != null) {
                cERewardedVideoAdListener.onRewarded(RewardedVideoAd.this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sets only the event listener and leaves cEAdRequestListener and the legacy listener
     * untouched; passing null detaches the controller, which also stops load and error callbacks.
     */
    public void setAdListener(final CERewardedVideoAdListener cERewardedVideoAdListener) {
        this.cERewardedVideoAdListener = cERewardedVideoAdListener;

        if (this.cERewardedVideoAdListener == null) {
            adController.setInterstitialListener((InterstitialAd.__InterstitialAdListener) null);
        } else {
            adController.setInterstitialListener(interstitialListener);
        }
    }

    @Deprecated
    public void loadAd() {
        loadAd(0L, requestInfo);
    }

    @Deprecated
    public void loadAd(final long timeout) {
        loadAd(timeout, requestInfo);
    }

    @Deprecated
    public void loadAd(final long timeout, final RequestInfo requestInfo) {
        if (requestInfo != null) {
            this.requestInfo = requestInfo;
        }

        // The timeout is written into the RequestInfo, while the controller receives -1 as its
        // separate timeout argument.
        this.requestInfo.setTimeout(timeout);
        // A positive timeout makes the request async: loadAd(5000) posts every callback to the
        // main thread, while loadAd(0) lets most callbacks run on the controller's thread when
        // that is the main thread.
        startRequest(true, -1, this.requestInfo, timeout > 0);
    }

    @Deprecated
    public void loadAd(final RequestInfo requestInfo) {
        // This RequestInfo is not kept in the field; a null argument gives isAsync false and the
        // default RequestInfo built in startRequest.
        startRequest(true, -1, requestInfo, requestInfo != null && requestInfo.getTimeout() > 0);
    }

    public void loadAdAsync(RequestInfo requestInfo, CEAdRequestListener adListener) {
        // Attaching the listener here lets this call work without setAdListener; the request is
        // always async, so every event is posted to the main thread.
        cEAdRequestListener = adListener;
        adController.setInterstitialListener(interstitialListener);
        startRequest(true, -1, requestInfo, true);
    }

    public CERequestResult loadAdInstant(RequestInfo requestInfo) {
        // Cleared first so an error left by an earlier request is not reported as this request's
        // result.
        lastError = null;
        startRequest(true, -1, requestInfo, false);
        // Built from whatever lastError holds now. If this request produced no callback yet, that
        // is null.
        return new CERequestResult(lastError);
    }

    /**
     * The single route to adController.requestAd; it overwrites the timeout and isAsync fields
     * that interstitialListener reads, so they govern every event until the next request.
     */
    void startRequest(final boolean allowNextLoad, final long timeoutMills, final RequestInfo requestInfo, final boolean isAsync) {
        RequestInfo r = requestInfo;

        // The fallback has a zero timeout and takes its placement from the controller, so a
        // deprecated placement constructor still applies.
        if (r == null) {
            // Use default request info
            r = new RequestInfo();
            r.setTimeout(0L);
            r.setPlacement(adController.getPlacement());
        }

        timeout = r.getTimeout();
        this.isAsync = isAsync;
        adController.requestAd(allowNextLoad, timeoutMills, r, isAsync);
    }

    public void show() {
        // Display results arrive through interstitialListener as displayed, impression, video and
        // dismissed events.
        adController.show();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose) {
        adController.setAutoCloseWhenEngaged(autoClose);
    }

    public void show(int width, int height) {
        adController.show(width, height);
    }

    @Override
    public void destroy() {
        adController.destroy();
        cEAdRequestListener = null;
        cERewardedVideoAdListener = null;
        rewardedVideoAdListener = null;
    }

    public void close() {
        // Closes using the Context passed to the constructor.
        adController.close(context);
    }

    @Override
    public int getAdId() {
        return adController.getAdId();
    }

    @Override
    public String getCampaignId() {
        return adController.getCampaignId();
    }

    @Override
    public String getPlacement() {
        return adController.getPlacement();
    }

    @Override
    public String getToken() {
        return adController.getToken();
    }

    @Override
    public int getPlace() {
        return adController.getPlace();
    }

    @Override
    public String getEngageUrl() {
        return adController.getEngageUrl();
    }

    @Override
    public boolean hasVideoContent() {
        return adController.hasVideoContent();
    }

    @Override
    public String getVideoCoverPath(Context context) {
        return null;
    }

    @Override
    public void setSize(Rect loc) {
        adController.setSize(loc);
    }

    @Override
    public Rect getSize() {
        return adController.getSize();
    }

    @Override
    public boolean isValid() {
        return adController.isValid();
    }

    @Override
    public long getTotalFileSize() {
        return adController.getTotalFileSize();
    }

    @Override
    public int getAdSeqNum() {
        return adController.getAdSeqNum();
    }

    @Override
    public int getAdBreakType() {
        return adController.getAdBreakType();
    }

    @Override
    public long getAdBreakValue() {
        return adController.getAdBreakValue();
    }

    @Override
    public long getCuePointProgressTime() {
        return adController.getCuePointProgressTime();
    }

    @Override
    public void setCuePointProgressTime(long time) {
        adController.setCuePointProgressTime(time);
    }

    @Override
    public int getCuePointType() {
        return adController.getCuePointType();
    }

    @Override
    public long getCuePointValue() {
        return adController.getCuePointValue();
    }

    @Override
    public void setCuePointValue(long time) {
        adController.setCuePointValue(time);
    }

    @Override
    public JSONObject getExtra() {
        return adController.getExtra();
    }

    @Override
    public void registerViewObstruction(View view) {
    }

    @Override
    public void registerViewObstruction(List<View> views) {
    }

    /**
     * Field initializers run before any constructor body, so this listener already exists when
     * setAdListener or loadAdAsync passes it to the controller, even though it is declared last.
     */
    private final InterstitialAd.__InterstitialAdListener interstitialListener = new InterstitialAd.__InterstitialAdListener() {

        @Override
        public void onError(final AdError error) {
            if (!isAsync) {
                dispatchError(error);
            } else {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchError(error);
                    }
                });
            }
        }

        @Override
        public void onAdLoaded() {
            // Same rule for every event below: an async request or an event reported off the main
            // thread is posted to mainHandler; a synchronous request on the main thread is
            // dispatched at once.
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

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
        public void onAdLeftApplication() {
        }

        @Override
        public void onInterstitialDisplayed() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdDisplayed();
                    }
                });
            } else {
                dispatchAdDisplayed();
            }
        }

        @Override
        public void onInterstitialDismissed() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdDismissed();
                    }
                });
            } else {
                dispatchAdDismissed();
            }
        }

        @Override
        public void onAdClicked() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdClicked();
                    }
                });
            } else {
                dispatchAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdImpression();
                    }
                });
            } else {
                dispatchAdImpression();
            }
        }

        @Override
        public void onAdMute() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdMute();
                    }
                });
            } else {
                dispatchAdMute();
            }
        }

        @Override
        public void onAdUnmute() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchAdUnmute();
                    }
                });
            } else {
                dispatchAdUnmute();
            }
        }

        @Override
        public void onVideoStart() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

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
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchVideoEnd();
                    }
                });
            } else {
                dispatchVideoEnd();
            }
        }

        @Override
        public void onVideoProgress(final int current, final int total) {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchVideoProgress(current, total);
                    }
                });
            } else {
                dispatchVideoProgress(current, total);
            }
        }

        @Override
        public void onRewarded() {
            if (isAsync || !isOnMainThread()) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dispatchRewarded();
                    }
                });
            } else {
                dispatchRewarded();
            }
        }
    };
}
