package com.torrobex.sdk;

/**
 * Adds display and dismissal callbacks for interstitial ads.
 */
public interface CEInterstitialAdListener extends CEAdListener {
    /**
     * This is called when the ad is displayed.
     */
    void onAdDisplayed(Ad ad);

    /**
     * This is called when the ad is dismissed.
     */
    void onAdDismissed(Ad ad);

}
