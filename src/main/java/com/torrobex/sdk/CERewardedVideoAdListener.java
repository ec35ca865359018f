package com.torrobex.sdk;

/**
 * Listener for callbacks of a rewarded video ad.
 */
public interface CERewardedVideoAdListener extends CEAdListener {

    /**
     * Called when rewarded video ad has been displayed.
     */
    void onAdDisplayed(Ad ad);

    /**
     * Called when the rewarded video ad is closed.
     */
    void onAdDismissed(Ad ad);

    /**
     * Called when the user should be rewarded.
     */
    void onRewarded(Ad ad);
}
