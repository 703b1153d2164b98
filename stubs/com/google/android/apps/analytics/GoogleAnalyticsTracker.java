/*
 * Stand-in for the Google Analytics tracker. Nothing leaves this machine: events tracked while a
 * session is open are written to the log, and events outside a session are dropped.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker sInstance;

    private String mAccountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        mAccountId = accountId;
    }

    public void stopSession() {
        mAccountId = null;
    }

    public void trackEvent(String category, String action, String label, int value) {
        if (mAccountId != null) {
            Log.d(TAG, mAccountId + ": " + category + "/" + action + "/" + label + "=" + value);
        }
    }
}
