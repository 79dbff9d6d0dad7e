// Stand-in for Google Play Billing's PendingPurchasesParams (the library and the Play Store behind it can't be had here).
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        // The store here never leaves a purchase pending, so the setting changes nothing.
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
