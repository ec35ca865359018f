package com.torrobex.sdk;

/**
 * Reports the outcome of loading an ad: either the loaded Ad or an AdError.
 */
public interface CEAdRequestListener {
    /**
     * This is called when the ad has been loaded.
     */
    void onAdLoaded(Ad ad);

    /**
     * This is called when ad failed to load.
     */
    void onError(Ad ad, AdError error);
}
