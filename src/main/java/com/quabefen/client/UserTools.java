/*
 * Returns the name of the first account of type com.google on the device, or null when there are
 * none or the lookup yields null.
 */
package com.quabefen.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class UserTools {

    public static String getUserName(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts != null && accounts.length != 0)
            return accounts[0].name;
        else
            return null;
    }
}
