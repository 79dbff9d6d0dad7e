// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the library and the Play Store behind it can't be had here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
