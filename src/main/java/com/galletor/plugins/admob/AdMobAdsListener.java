package com.galletor.plugins.admob;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;

/**
 * Banner ad listener that passes load, open and close events to the plugin, together with the
 * callback given at construction.
 */
public class AdMobAdsListener extends AdListener {

    private CallbackContext callbackContext;
    private AdMobPlugin adMobPlugin;

    public AdMobAdsListener(CallbackContext callbackContext, AdMobPlugin adMobPlugin)
    {
        this.callbackContext = callbackContext;
        this.adMobPlugin = adMobPlugin;
    }

    @Override
    public void onAdLoaded() {
        adMobPlugin.onBannerAdLoaded(callbackContext);
        Log.i("AdMobAdsListener", "onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Code to be executed when an ad request fails.
        adMobPlugin.removeBanner(callbackContext);
        // After a failed load, the banner is removed and showBanner is called again 10000 ms (10
        // s) later. That call runs on the Timer's own background thread, not the main thread. Each
        // failure creates a new Timer, which is cancelled once its one task has run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     timer.cancel();
                                     adMobPlugin.showBanner(callbackContext);
                                     Log.i("AdMobAdsListener", "showBanner");
                                 }
                             }
            
                , 10000);
        
        Log.i("AdMobAdsListener", "onAdFailedToLoad");
    }

    @Override
    public void onAdOpened() {
        // Code to be executed when an ad opens an overlay that
        // covers the screen.
        adMobPlugin.onAdOpened();
        Log.i("AdMobAdsListener", "onAdOpened");
    }

    @Override
    public void onAdClicked() {
        // Code to be executed when the ad is clicked.
    }

    @Override
    public void onAdClosed() {
        // Code to be executed when the user is about to return
        // to the app after tapping on an ad.
        adMobPlugin.onAdClosed();
        Log.i("AdMobAdsListener", "onAdClosed");
    }

    @Override
    public void onAdImpression() {
        // Code to be executed when an impression is recorded
        // for an ad.
    }

    /**
     * Maps AdRequest error codes to readable text. Any code not listed, including unknown or newer
     * ones, gives "Unknown".
     */
    public String getErrorReason(int errorCode) {
        String errorReason = "Unknown";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
