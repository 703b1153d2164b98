/*
 * Drives the customize screen through the real activity and checks it through the scene's text and
 * the items content provider. Each test starts from customize(), which presses down twice and X on
 * the main menu and asserts the screen opened; scene(), preview() and shown() then read the scene
 * by its private field and the object lines "<name> texture=..." in the scene text. The tests
 * cover the item rows filled on first use, browsing cat and vessel skins, buying with pill coins,
 * leaving with a skin not owned, and a pill purchase.
 */
package com.quabefen.spacecat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;

import com.quabefen.client.PillTreeTools;
import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.game.CustomizationUtils;
import com.quabefen.spacecat.game.SpaceCat;
import com.quabefen.spacecat.host.GameHost;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The customize screen, reached from the main menu's row 3 with keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CustomizeTest {

    /** Starts the game and opens the customize screen with keys. */
    public static GameHost customize() {
        GameHost host = GameHost.startGame();
        host.sendAll("DPAD_DOWN", "DPAD_DOWN", "BUTTON_X");
        // Checking here makes a wrong key path fail in the helper rather than later in the test.
        assertTrue(scene(host).isOnCustomizeScreen());
        return host;
    }

    public static MainMenuScene scene(GameHost host) {
        // Reads the controller's private mScene by name, so renaming that field breaks every test
        // that uses scene().
        return (MainMenuScene) GameHost.field(host.sceneController(), "mScene");
    }


    /** What the screen's text says of a shown object. */
    static String preview(GameHost host, String object) {
        // findFirst().get() throws NoSuchElementException when the object has no line, so this
        // suits only objects the test expects on screen, as cat and vessel are here.
        return host.sceneText().lines().filter(line -> line.startsWith(object + " texture=")).findFirst().get();
    }

    public static boolean shown(GameHost host, String object) {
        // Unlike preview, gives false instead of throwing when the object is absent.
        return host.sceneText().contains(object + " texture=");
    }

    @Test
    public void itemsDatabaseIsFilledOnFirstUse() {
        GameHost host = customize();
        Cursor c = host.activity.getContentResolver().query(ItemsContentProvider.Item.CONTENT_URI, null,
                ItemsContentProvider.Item.INSTALLED + " = ?", new String[] {"1"}, null);
        assertEquals(2, c.getCount());
        c.close();
        c = host.activity.getContentResolver().query(ItemsContentProvider.Item.CONTENT_URI, null, null, null, null);
        // All item rows, installed or not: the groups add up to 67.
        assertEquals(13 + 17 + 11 + 8 + 1 + 3 + 5 + 9, c.getCount());
        c.close();
        assertTrue(PillTreeTools.isItemInstalled(host.activity, "cat_texture1"));
        assertTrue(PillTreeTools.isItemInstalled(host.activity, "vessel_texture1"));
        assertFalse(PillTreeTools.isItemInstalled(host.activity, "cat_texture2"));
        assertFalse(shown(host, "mn_getcat"));
        assertFalse(shown(host, "mn_getufo"));
    }

    @Test
    public void rotatingShowsGetItButtonsStatsAndInfo() {
        GameHost host = customize();
        String cat = preview(host, "cat");
        String vessel = preview(host, "vessel");
        // Moving right shows the next cat skin, which is not installed, so its get button appears.
        host.send("DPAD_RIGHT");
        assertEquals("cat_texture2", scene(host).getCurrentCatTextureName());
        // the screen's text tells the skin's image apart
        assertNotEquals(cat, preview(host, "cat"));
        assertTrue(shown(host, "mn_getcat"));
        // the vessel: fuel and life hard (one point), response medium (two), engine hard (one)
        assertTrue(shown(host, "mn_l_R2"));
        assertFalse(shown(host, "mn_l_A2"));
        host.sendAll("DPAD_DOWN", "DPAD_RIGHT");
        assertEquals("ufo_rocket_texture1", scene(host).getCurrentUfoTextureName());
        // The image= part is cut from both lines first, so this only passes when some other part
        // of the vessel line changes as well.
        assertNotEquals(vessel.replaceAll("image=\\S*", ""), preview(host, "vessel").replaceAll("image=\\S*", ""));
        vessel = preview(host, "vessel");
        assertTrue(shown(host, "mn_getufo"));
        assertTrue(shown(host, "mn_l_A3"));
        assertTrue(shown(host, "mn_l_R3"));
        assertFalse(shown(host, "mn_l_F2"));
        host.sendAll("DPAD_DOWN", "DPAD_RIGHT");
        assertEquals("ufo_rocket_texture2", scene(host).getCurrentUfoTextureName());
        assertNotEquals(vessel, preview(host, "vessel"));
        host.sendAll("DPAD_LEFT", "DPAD_UP", "DPAD_LEFT");
        // Back on the starting vessel skin, which is installed, so no get button is shown.
        assertEquals("vessel_texture1", scene(host).getCurrentUfoTextureName());
        assertFalse(shown(host, "mn_getufo"));
        host.send("BUTTON_A");
        assertTrue(host.screenText().contains(host.activity.getString(R.string.ufo_specs_title)));
        host.send("BACK");
        assertFalse(host.screenText().contains(host.activity.getString(R.string.ufo_specs_title)));
    }

    @Test
    public void buyingTheShownCatWithPillCoins() {
        GameHost host = customize();
        host.sendAll("DPAD_RIGHT", "BUTTON_Y");
        String text = host.screenText();
        assertTrue(text, text.contains("Ginger") && text.contains("300"));
        // BUTTON_A confirms the buy; the balance then reads 200 and the screen text starts with
        // that count.
        host.send("BUTTON_A");
        assertEquals(200, PillTreeTools.loadPillCoins(host.activity));
        assertTrue(PillTreeTools.isItemInstalled(host.activity, "cat_texture2"));
        assertFalse(shown(host, "mn_getcat"));
        assertTrue(host.screenText().startsWith("200"));
        // The third skin takes the in-app purchase path instead: no coins are taken, nothing is
        // installed, and the not-implemented message shows after the wait.
        host.sendAll("DPAD_RIGHT", "BUTTON_Y", "BUTTON_A", "WAIT:300");
        assertEquals(200, PillTreeTools.loadPillCoins(host.activity));
        assertFalse(PillTreeTools.isItemInstalled(host.activity, "cat_texture3"));
        assertTrue(host.screenText().contains(host.activity.getString(R.string.iab_not_implemented)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingWithASkinNotInstalledOffersTheShop() {
        GameHost host = customize();
        host.sendAll("DPAD_RIGHT", "BACK");
        String notOwned = host.activity.getString(R.string.item_not_purchased);
        // Leaving while an uninstalled skin is shown gives the not-purchased prompt; BUTTON_A
        // there opens the shop, which lists Ginger.
        assertTrue(host.screenText().contains(notOwned));
        host.sendAll("BUTTON_A", "WAIT:300");
        assertTrue(host.screenText().contains("Ginger"));
        host.sendAll("BACK", "BACK", "DPAD_DOWN", "BUTTON_A", "WAIT:300");
        // After coming back, the shown cat is again the installed first skin.
        assertEquals("cat_texture1", scene(host).getCurrentCatTextureName());
        assertTrue(scene(host).isOnCustomizeScreen());
        host.sendAll("DPAD_RIGHT", "BUTTON_Y", "BUTTON_A", "BACK");
        assertTrue(scene(host).isOnMainScreen());
        // Buying the skin and then leaving saves its position, 1, and hides the pill coin
        // indicator.
        assertEquals(1, new Settings(host.activity).getCatTexturePos());
        assertEquals(View.GONE, host.activity.findViewById(R.id.pillcoins_indicator).getVisibility());

        // The game's cat wears the saved skin.
        SpaceCatActivity activity = (SpaceCatActivity) host.activity;
        activity.openLevel(GameWorld.getWorldList(activity).get(0).getLevel(0));
        host.runUntilSceneShown(10000);
        // Compares pixel (0,0) of the body texture the level loaded with that of skins 1 and 0, so
        // the check relies on those two skins differing at that pixel.
        int worn = color(TextureManager.getInstance().getTexture(SpaceCat.CAT_BODY_TEXTURE));
        assertEquals(color(CustomizationUtils.getCatTexture(activity, 1)), worn);
        assertNotEquals(color(CustomizationUtils.getCatTexture(activity, 0)), worn);
    }

    private static int color(Texture texture) {
        // Reads the texture's private mImage bitmap by name.
        return ((Bitmap) GameHost.field(texture, "mImage")).getPixel(0, 0);
    }

    @Test
    public void buyingPillsThroughTheConsoleIsAnsweredUnpaid() {
        GameHost host = customize();
        ((SpaceCatActivity) host.activity).startBuyingPills("1000_pills", (MainMenuSceneController) host.sceneController());
        host.run(200);
        assertEquals(500, PillTreeTools.loadPillCoins(host.activity));
    }
}
