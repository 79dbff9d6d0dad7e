// Stand-in for the Google Mobile Ads SDK's MobileAds (ad services are not rebuilt here).
// initialize reports completion on the main looper; setAppMuted keeps the flag. Only tests call the
// *ForTest methods.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static int initializeCalls = 0;
    private static boolean appMuted = false;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCalls++;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** Test-only: how often initialize was called in this process. */
    public static int getInitializeCallsForTest() {
        return initializeCalls;
    }

    /** Test-only: the flag setAppMuted keeps. */
    public static boolean isAppMutedForTest() {
        return appMuted;
    }
}
