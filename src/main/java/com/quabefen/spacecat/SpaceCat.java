/*
 * Application class that opens an analytics session for the process lifetime and exposes fixed
 * device feature flags and a shared custom typeface.
 */
package com.quabefen.spacecat;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SpaceCat extends Application {

    public static final boolean ENABLE_IAB = false;

    public static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";

    @Override
    public void onCreate() {
        super.onCreate();

        // The session starts here, before any activity is created, and is stopped in onTerminate.
        GoogleAnalyticsTracker.getInstance()
                        .startNewSession(GOOGLE_ANALYTICS_ID, 60, getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        GoogleAnalyticsTracker.getInstance()
                        .stopSession();
    }

    private static Typeface sTypeface;

    /**
     * Hard-coded answers; none of these flags checks the device.
     */
    public static boolean hasTouchScreen() {
        return false;
    }

    public static boolean hasGiroscope() {
        return false;
    }

    public static boolean hasVibration() {
        return false;
    }

    public static boolean simplifiedMenu() {
        return true;
    }

    public static Typeface getCustomTypeface(Context context) {
        return getCustomTypeface(context.getResources());
    }

    /**
     * Synchronized so concurrent first calls load the font asset once; later calls return the
     * cached Typeface.
     */
    public synchronized static Typeface getCustomTypeface(Resources res) {

        if (sTypeface == null) {

            sTypeface = Typeface.createFromAsset(res.getAssets(), "helr65w.ttf");
        }

        return sTypeface;
    }
}
