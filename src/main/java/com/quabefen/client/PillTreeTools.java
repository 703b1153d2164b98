package com.quabefen.client;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Static methods containing common client tools.
 */
public class PillTreeTools {
    private static final String PREF_NUM_PILLS = "pref_num_pillcoins";
    private static final String PREF_REFERRAL_CODE = "pref_referral_code";
    private static final String PREF_REFERRED_CODE = "pref_referred_code";
    private static final String HUDSON_PROPERTIES_FILE = "hudson.properties";   
    private static final String PROPERTY_BUILD_NUMBER = "buildNumber";
    private static final String BUILD_DEBUG = "debug";
    /**
     * Fallback count for a user who has never saved one. Both loadPillCoins and addPillCoins start
     * from it, so a first addPillCoins(ctx, 20) stores 520.
     */
    private static final int DEFAULT_NUM_PILLS = 500;

    public static void startBuyPills() {

    }

    /**
     * Ads are currently always disabled.
     * @param context
     * @return false
     */
    public static boolean getShowAds(Context context) {
        return false;
    }
    
    /**
     * Shows an icon based on the name of the Item.
     * @param itemName
     * @return The drawable id of the item icon, or the remove-ads icon if none exists.
     */
    public static int getItemIcon(String itemName) {
        // Used when no drawable named "iab_icoitem_" + itemName exists on the R class. Any
        // reflection failure keeps this default, so the method never throws.
        int id = R.drawable.iab_icoitem_removeads;
        try {
            id = R.drawable.class
                    .getField("iab_icoitem_" + itemName).getInt(null);
        } catch (Exception e) {
            // Leave as default
        }
        return id;
    }

    /**
     * Shows the name of the Item based on the name saved in the resource 
     * file and the database with the name value.
     * @param context
     * @param value
     * @return The display name, or the value itself if no resource exists.
     */
    public static CharSequence getItemDisplayName(Context context, String value) {
        // Looks up the string resource value + "_title", e.g. "shield" -> R.string.shield_title.
        // If there is no such field, the raw value is shown instead.
        CharSequence display = value;
        try {
            int id = R.string.class
                    .getField(value + "_title").getInt(null);
            display = context.getString(id);
        } catch (Exception e) {
            // Leave as default
        }
        return display;
    }

    /**
     * @param context
     * @param value
     * @return The item description, or the value itself if no resource exists.
     */
    public static CharSequence getItemDescription(Context context, String value) {
        // Same lookup with the "_description" suffix; a missing resource falls back to the raw
        // value.
        CharSequence desc = value;
        try {
            int id = R.string.class
                    .getField(value + "_description").getInt(null);
            desc = context.getString(id);
        } catch (Exception e) {
            // Leave as default
        }
        return desc;
    }

    /**
     * @param context
     * @param resid
     */
    public static void showInfoDialog(Context context, int resid) {
        // The dialog can be cancelled, and the only button just dismisses it; nothing else happens
        // on close.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(resid))
                .setCancelable( true )
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });        
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * @return The app name followed by the version and build number.
     */
    public static String getBuildString(Context context) {
        // Stays "debug" only when the asset cannot be opened or read. If the file loads but has no
        // buildNumber key, getProperty returns null and the string ends in "null".
        String buildNumber = BUILD_DEBUG;
        try {
            Properties p = new Properties();
            InputStream in = context.getAssets().open(HUDSON_PROPERTIES_FILE);
            p.load(in);
            in.close();
            buildNumber = p.getProperty(PROPERTY_BUILD_NUMBER);
        } catch (IOException e) {
        }
        
        String build;
        try {
            // Result has the form "<app_name>\n<versionName>-<buildNumber>". Without package info
            // it is "<app_name>\n<buildNumber>".
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            build = context.getString(R.string.app_name) + "\n" + pi.versionName + "-" + buildNumber;
        } catch (PackageManager.NameNotFoundException e) {
            build = context.getString(R.string.app_name) + "\n" + buildNumber;
        }
        return build; 
    }        

    /**
     * Save the pillCoins. 
     * @param context
     * @param pillCoins
     */
    public static void savePillCoins(Context context, int pillCoins) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(PREF_NUM_PILLS, pillCoins);
        // commit() writes synchronously and replaces any earlier count.
        e.commit();
    }

    /**
     * Add pillCoins to the total persisted system.
     * @param context
     * @param pillCoins
     */
    public static void addPillCoins(Context context, int pillCoins) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads and writes in two steps with no clamping. A negative argument subtracts and can
        // take the total below zero, and int addition wraps on overflow.
        int previousPills = prefs.getInt(PREF_NUM_PILLS, DEFAULT_NUM_PILLS);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(PREF_NUM_PILLS, previousPills + pillCoins);
        e.commit();
    }

    /**
     * Load the persisted pillcoins count.
     * @param c Context to get pillcoins.
     * @return int with the number of pillcoins.
     */    
    public static int loadPillCoins(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        return prefs.getInt(PREF_NUM_PILLS, DEFAULT_NUM_PILLS);
    }

    /**
     * Saves the user's referral code to preferences.
     * @param c    Context to get the preferences.
     * @param code The referral code to be saved.
     */    
    public static void saveReferralCode(Context c, String code){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(PREF_REFERRAL_CODE, code);
        e.commit();
    }
    
    /**
     *  Loads the user's referral code from preferences.
     *  @return User's referral code, null if not set.
     */
    public static String loadReferralCode(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // Null until saveReferralCode has run.
        return prefs.getString(PREF_REFERRAL_CODE, null);
    }
    
    /**
     * Saves the code of user who referred this user.
     * @param c    Context to get the preferences.
     * @param code The code of the referred user.
     */    
    public static void saveReferredBy(Context c, String code){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(PREF_REFERRED_CODE, code);
        e.commit();
    }
    
    /**
     * Loads the code of user who referred this user, if set.
     * @return  The code of user who referred this user, if no, null.
     */
    public static String loadReferredBy(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        
        return prefs.getString(PREF_REFERRED_CODE, null);
    }

    /**
     * Sets the count to 0, not the 500 default, so later loads return 0. Putting null for a string
     * removes the key, so both referral loaders return null afterwards.
     */
    public static void onAuthenticationError(Context context) {
        // Reset user info (as if it were logged out) with no pills.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(PREF_NUM_PILLS, 0);
        e.putString(PREF_REFERRED_CODE, null);
        e.putString(PREF_REFERRAL_CODE, null);
        e.commit();
    }
    
    public static boolean isItemInstalled(Context context, String itemName) {
        boolean installed = false;
        Cursor c = null;
        try {
            // A null cursor, an empty result (getInt before the first row) or a missing column
            // throws. Each of these is reported as not installed.
            c = context.getContentResolver().query(ItemsContentProvider.Item.CONTENT_URI, null,
                    ItemsContentProvider.Item.NAME + " = ?",
                    new String[] { itemName }, null);

            c.moveToFirst();
            int propert = c.getInt(c
                    .getColumnIndex(ItemsContentProvider.Item.INSTALLED));
            // Only the exact value 1 counts as installed. If several rows share the name, the
            // first row decides.
            installed = (propert == 1);
        } catch (Exception e) {
            // Treated as not installed.
        } finally {
            if (c != null) c.close();
        }
        return installed;        
    }
    
    /**
     * Clears INSTALLED on every row with this name; PURCHASED is left as it is.
     */
    public static void itemInstallationWrong(Context context, String item) {
        ContentValues cv = new ContentValues();
        cv.put(ItemsContentProvider.Item.INSTALLED, 0);
        context.getContentResolver().update(ItemsContentProvider.Item.CONTENT_URI, cv,
                ItemsContentProvider.Item.NAME + " = ?",
                new String[] { item });
    }
}
