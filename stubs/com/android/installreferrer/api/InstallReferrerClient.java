// Stand-in for the Play Install Referrer library's InstallReferrerClient, with the Play Store's
// install-referrer service behind it; neither can be had here. It answers from the referrer data the
// store recorded for this install; here only a test's own call (setRecordedReferrerForTest) records
// it. With nothing recorded there is no store to answer: FEATURE_NOT_SUPPORTED.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    private static ReferrerDetails recorded;
    private static int openConnections = 0;

    private boolean connected = false;

    private InstallReferrerClient() {
    }

    /** Test-only: the referrer data the store recorded for this install, or null for none. */
    public static void setRecordedReferrerForTest(ReferrerDetails details) {
        recorded = details;
    }

    /** Test-only: how many connections are open, started and not yet ended. */
    public static int getOpenConnectionsForTest() {
        return openConnections;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = recorded != null;
        openConnections += connected ? 1 : 0;
        final int response = connected ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(response));
    }

    public boolean isReady() {
        return connected;
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Please start a connection first.");
        }
        return recorded;
    }

    public void endConnection() {
        openConnections -= connected ? 1 : 0;
        connected = false;
    }
}
