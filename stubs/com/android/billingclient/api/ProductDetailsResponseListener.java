// Stand-in for Google Play Billing's ProductDetailsResponseListener (the library and the Play Store behind it can't be had here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
