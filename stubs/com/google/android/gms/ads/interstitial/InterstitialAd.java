// Stand-in for the Google Mobile Ads SDK's InterstitialAd (ad services are not rebuilt here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        fill(adUnitId, loadCallback, new InterstitialAd());
    }

    public void show(Activity activity) {
        present(null);
    }
}
