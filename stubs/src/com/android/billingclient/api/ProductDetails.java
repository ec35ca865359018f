// Stand-in for Play Billing 5's ProductDetails (Billing 5+ is not served): the details BillingClient makes for
// a product the app asked about. A subscription has one offer with one pricing phase; an in-app product has a
// one-time offer. The price is computed from the product id (see BillingClient).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final long priceAmountMicros;

    ProductDetails(String productId, String productType, long priceAmountMicros) {
        this.productId = productId;
        this.productType = productType;
        this.priceAmountMicros = priceAmountMicros;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductType() {
        return productType;
    }

    /** The subscription's offers; null for an in-app product. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) {
            return null;
        }
        return Collections.singletonList(new SubscriptionOfferDetails(productId + ":base",
                new PricingPhases(Collections.singletonList(new PricingPhase(priceAmountMicros)))));
    }

    /** The one-time offer of an in-app product; null for a subscription. */
    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(productType)) {
            return null;
        }
        return new OneTimePurchaseOfferDetails(priceAmountMicros);
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        @NonNull
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;

        PricingPhase(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;

        OneTimePurchaseOfferDetails(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
