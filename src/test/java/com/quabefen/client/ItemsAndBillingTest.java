/*
 * Drives the customize screen through GameHost with key-name steps, then checks the results in the
 * items content provider, the stored pill-coin balance, the saved Settings and the menu scene. The
 * expected numbers assume a starting balance of 500 coins: a 500 item empties it, and 3000 bought
 * pills make 3500. The @After step resets a static flag that one test turns on, so the tests can
 * run in any order.
 */
package com.quabefen.client;

import static com.quabefen.spacecat.menu.CustomizeTest.customize;
import static com.quabefen.spacecat.menu.CustomizeTest.scene;
import static com.quabefen.spacecat.menu.CustomizeTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.quabefen.client.sql.ItemsContentProvider.Item;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.host.GameHost;
import com.quabefen.spacecat.menu.MainMenuSceneController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the customize screen: prices, ownership, wrap-around, saved skins, billing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ItemsAndBillingTest {

    @After
    public void unpaid() {
        // sPurchasesArePaid is static and outlives a test in the same JVM, so leaving it true
        // after paidPillsAreAdded… would make every later purchase succeed.
        DatabaseInterfaceService.sPurchasesArePaid = false;
    }

    private static int column(GameHost host, String item, String column) {
        // Returns the integer column of the first row whose NAME equals item; moveToFirst is not
        // checked, so the item must have a row in the provider.
        Cursor c = host.activity.getContentResolver().query(Item.CONTENT_URI, null, Item.NAME + " = ?",
                new String[] {item}, null);
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndex(column));
        c.close();
        return value;
    }

    /** The buy dialog's price and button. */
    private static String offer(GameHost host) {
        // Joins the price and the button label with a space, for example "500 " followed by the
        // purchase label.
        return ((TextView) host.activity.findViewById(R.id.iab_detail_price)).getText() + " "
                + ((TextView) host.activity.findViewById(R.id.iab_detail_buy)).getText();
    }

    @Test
    public void aPriceEqualToTheBalanceIsPaidAndAHigherOneSendsToBuyPills() {
        GameHost host = customize();
        // DOWN goes to the ufo row, RIGHT picks ufo_rocket_texture1 and A opens its offer; a price
        // of 500 against a balance of 500 still offers the purchase.
        host.sendAll("DPAD_DOWN", "DPAD_RIGHT", "BUTTON_A");
        assertEquals("500 " + host.activity.getString(R.string.iab_purchase), offer(host));
        host.send("BUTTON_A");
        assertEquals(0, PillTreeTools.loadPillCoins(host.activity));
        assertEquals(1, column(host, "ufo_rocket_texture1", Item.INSTALLED));
        assertFalse(shown(host, "mn_getufo"));
        // Back on the cat row, RIGHT moves to cat_texture2 at 300; with the balance now 0 the
        // button offers pill coins instead, and confirming buys nothing.
        host.sendAll("DPAD_UP", "DPAD_RIGHT", "BUTTON_Y");
        assertEquals("300 " + host.activity.getString(R.string.iab_get_pillcoins), offer(host));
        host.sendAll("BUTTON_A", "WAIT:300");
        assertEquals(0, PillTreeTools.loadPillCoins(host.activity));
        assertEquals(0, column(host, "cat_texture2", Item.PURCHASED));
    }

    @Test
    public void aWrongInstallationKeepsThePurchaseButShowsGetIt() {
        GameHost host = customize();
        // RIGHT then Y then A buys cat_texture2 for 300 out of 500.
        host.sendAll("DPAD_RIGHT", "BUTTON_Y", "BUTTON_A");
        assertEquals(1, column(host, "cat_texture2", Item.PURCHASED));
        PillTreeTools.itemInstallationWrong(host.activity, "cat_texture2");
        assertEquals(1, column(host, "cat_texture2", Item.PURCHASED));
        assertFalse(PillTreeTools.isItemInstalled(host.activity, "cat_texture2"));
        assertFalse(PillTreeTools.isItemInstalled(host.activity, "no_such_item"));
        // Leaving the item and coming back refreshes the screen, which now shows the get-it label
        // for the purchased but uninstalled skin.
        host.sendAll("DPAD_RIGHT", "DPAD_LEFT");
        assertTrue(shown(host, "mn_getcat"));
    }

    @Test
    public void rowsWrapAround() {
        GameHost host = customize();
        // The cat row wraps: LEFT from cat_texture1 gives the last one, cat_texture13, and RIGHT
        // goes back to the first.
        host.send("DPAD_LEFT");
        assertEquals("cat_texture13", scene(host).getCurrentCatTextureName());
        host.send("DPAD_RIGHT");
        assertEquals("cat_texture1", scene(host).getCurrentCatTextureName());
        host.sendAll("DPAD_DOWN", "DPAD_LEFT");
        assertEquals("ufo_ovoid_texture1", scene(host).getCurrentUfoTextureName());
        host.send("DPAD_RIGHT");
        assertEquals("vessel_texture1", scene(host).getCurrentUfoTextureName());
        host.sendAll("DPAD_DOWN", "DPAD_LEFT");
        assertEquals("vessel_texture17", scene(host).getCurrentUfoTextureName());
        host.send("DPAD_RIGHT");
        assertEquals("vessel_texture1", scene(host).getCurrentUfoTextureName());
    }

    @Test
    public void skinsNotInstalledFallBackToTheSavedOnes() {
        GameHost host = customize();
        // Buys cat_texture2, leaves the dialog, and X saves the choice as cat position 1.
        host.sendAll("DPAD_RIGHT", "BUTTON_Y", "BUTTON_A", "BACK", "BUTTON_X");
        assertEquals(1, new Settings(host.activity).getCatTexturePos());
        assertTrue(scene(host).isOnCustomizeScreen());
        // Moves to skins that are not installed and leaves with R1; the main screen shows the
        // saved cat_texture2 and vessel_texture1, and the saved positions stay 1 and 0.
        host.sendAll("DPAD_RIGHT", "DPAD_DOWN", "DPAD_RIGHT", "BUTTON_R1");
        assertTrue(scene(host).isOnMainScreen());
        assertEquals("cat_texture2", scene(host).getCurrentCatTextureName());
        assertEquals("vessel_texture1", scene(host).getCurrentUfoTextureName());
        assertEquals(1, new Settings(host.activity).getCatTexturePos());
        assertEquals(0, new Settings(host.activity).getSpaceshipModelPos());
    }

    @Test
    public void paidPillsAreAddedAndAFailedRequestIsShown() {
        GameHost host = customize();
        MainMenuSceneController menu = (MainMenuSceneController) host.sceneController();
        DatabaseInterfaceService.sPurchasesArePaid = true;
        ((SpaceCatActivity) host.activity).startBuyingPills("3000_pills", menu);
        // The paid purchase adds 3000 to the 500 already held, giving 3500.
        host.run(200);
        assertEquals(3500, PillTreeTools.loadPillCoins(host.activity));
        // The billing service is read from the activity's private field so its failure callback
        // can be called directly.
        GameStickBillingService billing = (GameStickBillingService) GameHost.field(host.activity, "mBillingService");
        billing.DatabaseRequestFailed(DatabaseInterfaceService.Request.InAppPurchase_PurchaseItem, "No connection");
        host.run(500);
        assertTrue(host.screenText().contains("No connection"));
        host.send("BACK");
        assertFalse(host.screenText().contains("No connection"));
        assertTrue(scene(host).isOnCustomizeScreen());
    }
}
