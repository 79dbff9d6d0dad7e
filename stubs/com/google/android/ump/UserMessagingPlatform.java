// Stand-in for the User Messaging Platform's UserMessagingPlatform (the consent service is not rebuilt here).
// A form shown ends as consent given and is dismissed with no error, on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        boolean required = consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (required) {
                consentInformation.obtained();
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            consentInformation.obtained();
            listener.onConsentFormDismissed(null);
        });
    }
}
