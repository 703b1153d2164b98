/*
 * Stand-in for the Tapjoy ads connection. No ad network here: the offer wall and the featured
 * app ad are not shown; each request is written to the log.
 */
package com.tapjoy;

import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";

    private static TapjoyConnect sInstance;

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        if (sInstance == null) {
            sInstance = new TapjoyConnect();
        }
        return sInstance;
    }

    public void showOffers() {
        Log.d(TAG, "showOffers: no offers available");
    }

    public void showFeaturedAppFullScreenAd() {
        Log.d(TAG, "showFeaturedAppFullScreenAd: no featured app available");
    }
}
