/*
 * Runs the game under Robolectric as driven by system properties and records what ends up on
 * screen. With -Dstore it first sets the content server preference, adds a device account and
 * routes the billing service bind to a recording wrapper, and only then starts IabActivity, so all
 * three are in place when it runs; otherwise it starts the game. It then replays the -Dkeys steps,
 * lets the host run and writes screen.png and screen.txt.
 */
package com.quabefen.spacecat.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.quabefen.client.IabActivity;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.pilltree.server.PillTreeServer;
import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (see README): boots the game, or with -Dstore the store screen (with the
 * PillTree server stand-in started on this machine, or the one at -Dserver, a device account to
 * sign in with and the Market billing stand-in bound), sends the steps of -Dkeys (see
 * GameHost.send) and writes what the screen shows to target/screen/, with what the Market was
 * asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartGame {

    /**
     * Filled by the recording binder, one line per billing request; it stays empty without -Dstore
     * or when no request is made, and the market section is then left off screen.txt.
     */
    private final StringBuilder marketText = new StringBuilder();

    @Test
    public void start() throws Exception {
        GameHost host;
        if (System.getProperty("store") != null) {
            String server = System.getProperty("server");
            if (server == null) {
                server = "http://localhost:" + PillTreeServer.start(0).getPort() + "/";
            }
            // commit() writes at once, so the URL is stored before IabActivity is started.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(PillTreeContentApi.PREF_SERVER_URL, server).commit();
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("cat@example.com", "com.google"));
            IMarketBillingService market = IMarketBillingService.Stub.asInterface(
                    Robolectric.setupService(MarketBillingService.class).onBind(null));
            // what the Market was asked and answered, for the screen's text
            IBinder recorded = new IMarketBillingService.Stub() {
                // Passes each request on to the bound service and returns its answer unchanged,
                // logging a line shaped "<BILLING_REQUEST> <ITEM_ID> -> RESPONSE_CODE <code>
                // PURCHASE_INTENT <intent>"; the cast picks append(Object), which writes null when
                // no intent came back.
                public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                    Bundle response = market.sendBillingRequest(request);
                    marketText.append(request.getString("BILLING_REQUEST")).append(' ')
                            .append(request.getString("ITEM_ID")).append(" -> RESPONSE_CODE ")
                            .append(response.getInt("RESPONSE_CODE")).append(" PURCHASE_INTENT ")
                            .append((Object) response.getParcelable("PURCHASE_INTENT")).append('\n');
                    return response;
                }
            };
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "MarketBillingService"), recorded);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), IabActivity.class);
            String item = System.getProperty("store");
            // -Dstore with no value or with true opens the store without an item; any other value,
            // e.g. -Dstore=cat_texture2, is passed on as item_name.
            if (!item.isEmpty() && !item.equals("true")) {
                intent.putExtra("item_name", item);
            }
            host = GameHost.start(intent, IabActivity.class);
        } else {
            host = GameHost.startGame();
        }
        // Trimming first keeps a leading space from giving an empty first step; steps split on
        // runs of spaces or commas, so "DPAD_DOWN, BUTTON_A" gives two.
        String keys = System.getProperty("keys", "").trim();
        if (!keys.isEmpty()) {
            host.sendAll(keys.split("[\\s,]+"));
        }
        host.run(500);
        File dir = new File(System.getProperty("screenDir", "target/screen"));
        host.savePng(new File(dir, "screen.png"));
        String text = host.describe() + (marketText.length() > 0 ? "== market\n" + marketText : "");
        Files.writeString(new File(dir, "screen.txt").toPath(), text);
        System.out.println(text);
    }
}
