// Stand-in for the Google Mobile Ads SDK's AdView (ad services are not rebuilt here).
// A plain placeholder that shows: one solid colour, the banner's height, the word "Ad". It loads as the
// full-screen ads do (FullScreenAd.fill); once destroyed it reports nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20));
    }

    public void setAdSize(AdSize adSize) {
        setHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        FullScreenAd.fill(adUnitId, new AdLoadCallback<AdView>() {
            @Override
            public void onAdLoaded(AdView ad) {
                responseInfo = new ResponseInfo(ResponseInfo.OWN_NETWORK_ADAPTER);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(loadAdError);
                }
            }
        }, this);
    }

    /** What the last load that filled the banner answered; null before one has. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void destroy() {
        adListener = null;
    }
}
