package com.torrobex.sdk;

/**
 * Callbacks for an ad on screen. Each one passes the Ad involved, so a single listener can tell
 * several ads apart.
 */
public interface CEAdListener {

    /**
     * This is called when the ad logs an impression.
     */
    void onAdImpression(Ad ad);

    /**
     * This is called after the ad has been clicked by the user.
     */
    void onAdClicked(Ad ad);

    /**
     * This is called when the video ad has started.
     */
    void onVideoStart(Ad ad);

    /**
     * This is called when the video ad playback has ended.
     */
    void onVideoEnd(Ad ad);

    /**
     * This is called when the video ad has been muted.
     */
    void onAdMute(Ad ad);

    /**
     * This is called when the video ad has been unmuted.
     */
    void onAdUnmute(Ad ad);

    /**
     * This is called when the video ad progresses.
     */
    void onVideoProgress(Ad ad, int totalTime, int currentTime);
}
