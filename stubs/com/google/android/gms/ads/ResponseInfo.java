// Stand-in for the Google Mobile Ads SDK's ResponseInfo (ad services are not rebuilt here).
// Which ad network's adapter filled a loaded ad; here every ad comes from the ad network itself.
package com.google.android.gms.ads;

public class ResponseInfo {
    static final String OWN_NETWORK_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
