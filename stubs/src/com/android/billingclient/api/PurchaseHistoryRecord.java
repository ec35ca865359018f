// Stand-in for Play Billing 5's PurchaseHistoryRecord (Billing 5+ is not served): one past purchase, read from the
// JSON BillingClient wrote for it.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(@NonNull String originalJson, @NonNull String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    @NonNull
    public List<String> getProducts() {
        return Purchase.productIds(json);
    }
}
