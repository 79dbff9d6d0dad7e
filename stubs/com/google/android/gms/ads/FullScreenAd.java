// Stand-in for the Google Mobile Ads SDK's full-screen ads (ad services are not rebuilt here).
// What interstitial, rewarded and rewarded interstitial ads share here: any load with an ad unit id
// is filled, answered on the main looper, an empty id is an invalid request; show() reports the ad
// shown, the reward for the rewarded kinds, then the ad dismissed.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    protected static <AdT> void fill(String adUnitId, AdLoadCallback<AdT> loadCallback, AdT ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
            } else {
                loadCallback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    protected void present(OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem("Reward", 1));
            }
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
