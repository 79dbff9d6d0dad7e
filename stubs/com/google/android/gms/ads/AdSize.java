// Stand-in for the Google Mobile Ads SDK's AdSize (ad services are not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;

/** SMART_BANNER: the screen's width by 50 dp. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public int getWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }
}
