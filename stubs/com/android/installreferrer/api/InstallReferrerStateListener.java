// Stand-in for the Play Install Referrer library's InstallReferrerStateListener (the Play Store's
// install-referrer service behind it can't be had here).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
