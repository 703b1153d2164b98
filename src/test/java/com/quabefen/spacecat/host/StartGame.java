package com.quabefen.spacecat.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.quabefen.client.IabActivity;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.pilltree.server.PillTreeServer;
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
 * PillTree server stand-in started on this machine, a device account to sign in with and the
 * Market billing stand-in bound), sends
 * the keys of -Dkeys (see GameHost.send) and writes what the screen shows to target/screen/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartGame {

    @Test
    public void start() throws Exception {
        GameHost host;
        if (System.getProperty("store") != null) {
            PillTreeServer server = PillTreeServer.start(0);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(PillTreeContentApi.PREF_SERVER_URL, "http://localhost:" + server.getPort() + "/")
                    .commit();
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("cat@example.com", "com.google"));
            IBinder market = Robolectric.setupService(MarketBillingService.class).onBind(null);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "MarketBillingService"), market);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), IabActivity.class);
            String item = System.getProperty("store");
            if (!item.isEmpty() && !item.equals("true")) {
                intent.putExtra("item_name", item);
            }
            host = GameHost.start(intent, IabActivity.class);
        } else {
            host = GameHost.startGame();
        }
        String keys = System.getProperty("keys", "").trim();
        if (!keys.isEmpty()) {
            host.sendAll(keys.split("[\\s,]+"));
        }
        host.run(500);
        File dir = new File(System.getProperty("screenDir", "target/screen"));
        host.savePng(new File(dir, "screen.png"));
        String text = host.describe();
        Files.writeString(new File(dir, "screen.txt").toPath(), text);
        System.out.println(text);
    }
}
