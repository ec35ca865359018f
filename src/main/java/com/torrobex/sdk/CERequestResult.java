package com.torrobex.sdk;

/**
 * The result of a ad request. If the request fail, the error contains the reason.
 */
public class CERequestResult {
    /**
     * Null means success. A null error passed to the constructor therefore reports success.
     */
    private AdError adError = null;

    public CERequestResult(AdError error) {
        adError = error;
    }

    /**
     * @return An indication of whether the ad request was completed successfully.
     */
    public boolean isSuccess() {
        return adError == null;
    }

    /**
     * @return The reason for the error when ads request has failed.
     */
    public AdError getAdError() {
        return adError;
    }
}
