// Stand-in for Play Billing 5's BillingClient (Billing 5+ is not served). It answers unpaid: product details are
// made for the products the app asks about, priced from the product id (the last number in the id, in whole
// units, e.g. "vip.monthly.149" costs 149; an id with no number costs one unit per character); a purchase flow
// ends USER_CANCELED and nothing is owned, unless a test called grantNextPurchase(token) first: then the next flow
// ends with the product bought under that purchase token, and that purchase is owned (acknowledge, consume,
// queries) like on one account.
// Listeners and params are the tree's own Play Billing-shaped types in package billing; answers come on the
// main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.ProductTypeParams;
import billing.ProductTypeSpec;
import billing.PurchaseHistoryListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SetupListener;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    // What the one account owns (by purchase token) and every purchase it made, shared by all clients.
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final List<JSONObject> history = new ArrayList<>();
    private static String nextPurchaseToken;

    /**
     * Test hook: the next purchase flow ends with the product bought under this purchase token instead of
     * USER_CANCELED (the test knows the token, so it can tell the server of the purchase first).
     */
    public static void grantNextPurchase(@NonNull String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    /** Test hook: forgets every purchase and a grant not used yet. */
    public static void clearPurchases() {
        owned.clear();
        history.clear();
        nextPurchaseToken = null;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(@NonNull SetupListener listener) {
        ready = true;
        BillingResult result = result(BillingResponseCode.OK);
        mainThread.post(() -> listener.onSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                details.add(new ProductDetails(product.getProductId(), product.getProductType(), priceMicros(product.getProductId())));
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainThread.post(() -> listener.onProductDetailsResponse(result, details));
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        BillingFlowParams.ProductDetailsParams item = params.getProductDetailsParamsList().get(0);
        ProductDetails details = item.getProductDetails();
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null && (item.getOfferToken() == null || !item.getOfferToken().equals(offers.get(0).getOfferToken()))) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (nextPurchaseToken == null) {
            BillingResult cancelled = result(BillingResponseCode.USER_CANCELED);
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(cancelled, null));
            return result(BillingResponseCode.OK);
        }
        String purchaseToken = nextPurchaseToken;
        nextPurchaseToken = null;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productIds", new JSONArray().put(details.getProductId()))
                    .put("productType", details.getProductType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", purchaseToken)
                    .put("acknowledged", false);
            owned.put(json.getString("purchaseToken"), json);
            history.add(json);
            List<Purchase> purchases = Collections.singletonList(new Purchase(json.toString(), ""));
            BillingResult bought = result(BillingResponseCode.OK);
            mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(bought, purchases));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(@NonNull AcknowledgeParams params, @NonNull AcknowledgeListener listener) {
        JSONObject purchase = ready ? owned.get(params.getPurchaseToken()) : null;
        if (purchase != null) {
            try {
                purchase.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        BillingResult result = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainThread.post(() -> listener.onResult(result));
    }

    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeListener listener) {
        String token = params.getPurchaseToken();
        boolean consumed = ready && owned.remove(token) != null;
        BillingResult result = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainThread.post(() -> listener.onConsumeResponse(result, token));
    }

    public void queryPurchasesAsync(@NonNull ProductTypeParams params, @NonNull PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (JSONObject json : ready ? owned.values() : Collections.<JSONObject>emptyList()) {
                if (params.getProductType().equals(json.optString("productType"))) {
                    purchases.add(new Purchase(json.toString(), ""));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainThread.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchaseHistoryAsync(@NonNull ProductTypeSpec params, @NonNull PurchaseHistoryListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (JSONObject json : ready ? history : Collections.<JSONObject>emptyList()) {
                if (params.getProductType().equals(json.optString("productType"))) {
                    records.add(new PurchaseHistoryRecord(json.toString(), ""));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mainThread.post(() -> listener.onPurchaseHistoryResponse(result, records));
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    /** The last number in the product id, in whole units; an id with no number costs one unit per character. */
    private static long priceMicros(String productId) {
        Matcher number = Pattern.compile("\\d+").matcher(productId);
        String last = null;
        while (number.find()) {
            last = number.group();
        }
        long units = last != null ? Long.parseLong(last) : productId.length();
        return units * 1_000_000L;
    }
}
