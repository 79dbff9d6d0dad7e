// Stand-in for the User Messaging Platform's ConsentInformation (the consent service is not rebuilt here).
// The user is taken to be in the EEA: an update makes consent REQUIRED, with privacy options
// REQUIRED, unless consent was already OBTAINED. The state is kept in the app's preferences, as the
// platform keeps it; reset() brings UNKNOWN back.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences state;

    ConsentInformation(Context context) {
        state = context.getSharedPreferences("UserMessagingPlatform", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        SharedPreferences.Editor update = state.edit()
                .putString("privacyOptions", PrivacyOptionsRequirementStatus.REQUIRED.name());
        if (getConsentStatus() != ConsentStatus.OBTAINED) {
            update.putInt("consentStatus", ConsentStatus.REQUIRED);
        }
        update.commit();
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        return state.getInt("consentStatus", ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
                state.getString("privacyOptions", PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    // The app has a consent form configured.
    public boolean isConsentFormAvailable() {
        return true;
    }

    public void reset() {
        state.edit().clear().commit();
    }

    void obtained() {
        state.edit().putInt("consentStatus", ConsentStatus.OBTAINED).commit();
    }
}
