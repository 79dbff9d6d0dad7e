// Stand-in for Google Play Billing's ProductDetails (the library and the Play Store behind it can't be had here).
// Built by the stand-in store from a catalogue entry {productId, type, title, description, price}.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final String formattedPrice;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Missing keys become empty strings through optString, and each build draws a fresh random
     * offer token, unlike the library, whose token comes from the store.
     */
    ProductDetails(JSONObject entry) {
        productId = entry.optString("productId");
        productType = entry.optString("type");
        title = entry.optString("title");
        description = entry.optString("description");
        formattedPrice = entry.optString("price");
        // A subscription has one offer, with its own token and one pricing phase.
        subscriptionOfferDetails = BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(UUID.randomUUID().toString(), formattedPrice))
                : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return subscriptionOfferDetails == null ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
