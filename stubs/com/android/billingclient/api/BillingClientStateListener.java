// Stand-in for Google Play Billing's BillingClientStateListener (the library and the Play Store behind it can't be had here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
