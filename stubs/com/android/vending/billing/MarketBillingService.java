/*
 * Stand-in for the Android Market's billing service, for a test to bind in place of the Market
 * (the intent "com.android.vending.billing.MarketBillingService.BIND"). Billing is unavailable
 * here: every request is answered with RESULT_BILLING_UNAVAILABLE and no purchase intent, so
 * nothing is ever paid.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
    /** The Market's response code for "billing is not available". */
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private long mNextRequestId = 1;

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            synchronized (MarketBillingService.this) {
                response.putLong("REQUEST_ID", mNextRequestId++);
            }
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
