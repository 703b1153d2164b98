/*
 * Drives the game's controller service through the test host with GT: messages that press buttons
 * or report a connect or disconnect, then checks where each input lands: the main menu scene, an
 * open quit dialog ahead of the menu, or a running level whose engine follows the A button. Each
 * test boots a fresh game with GameHost.startGame and keeps it in mHost, which press, service and
 * text all read, so startGame must run before any of them. Disconnects are checked through the
 * toast Robolectric records last.
 */
package com.quabefen.spacecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.greenthrottle.gcs.api.ControllerEvent.CommonCodes;

import com.greenthrottle.unifier.ControllerPlayer;
import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.host.GameHost;
import com.quabefen.spacecat.menu.MainMenuScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Green Throttle controller: MyGreenTrottleService routes what the controller sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ControllerServiceTest {

    /**
     * Set at the start of each test; null until then, so the helpers below fail if called first.
     */
    private GameHost mHost;

    /**
     * Reaches the service through the running activity cast to SpaceCatActivity; valid only once
     * startGame has set mHost.
     */
    private MyGreenTrottleService service() {
        return ((SpaceCatActivity) mHost.activity).getGreenThrottleService();
    }

    /** Presses and releases controller buttons, as the start command's GT: steps do. */
    private void press(CommonCodes... codes) {
        for (CommonCodes code : codes) {
            // Each code goes out as GT:<code>:100, for example GT:DPAD_DOWN:100, one message per
            // code in the order given.
            mHost.send("GT:" + code + ":100");
        }
    }


    /**
     * Resolves a string resource through the activity, so assertions compare against the same text
     * the screen shows.
     */
    private String text(int resId) {
        return mHost.activity.getString(resId);
    }

    @Test
    public void buttonsReachTheMenu() {
        mHost = GameHost.startGame();
        // Two down codes, one from the D-pad and one from the left stick read as a D-pad, then X;
        // the assertion below expects these to leave the menu on its customize screen.
        press(CommonCodes.DPAD_DOWN, CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN, CommonCodes.X_BUTTON);
        // The scene is read from the controller's private mScene field by reflection, so renaming
        // that field breaks this test.
        MainMenuScene scene = (MainMenuScene) GameHost.field(mHost.sceneController(), "mScene");
        assertTrue(scene.isOnCustomizeScreen());
        // On the customize screen, right is expected to move to the second cat texture,
        // cat_texture2.
        press(CommonCodes.DPAD_RIGHT);
        assertEquals("cat_texture2", scene.getCurrentCatTextureName());
    }

    @Test
    public void buttonsReachTheOpenDialogBeforeTheMenu() {
        mHost = GameHost.startGame();
        // Back opens the quit dialog; while it shows, the next down must move the dialog's
        // selection to mnu_option2 and leave the menu's mMainSelectedItem at 0.
        press(CommonCodes.BACK_BUTTON);
        assertTrue(mHost.screenText().contains(text(R.string.quit_message)));
        press(CommonCodes.DPAD_DOWN);
        assertTrue(mHost.activity.findViewById(R.id.mnu_option2).isSelected());
        assertEquals(0, GameHost.field(mHost.sceneController(), "mMainSelectedItem"));
        // B closes the dialog; only after that does down reach the menu and move its selection
        // from 0 to 1.
        press(CommonCodes.B_BUTTON);
        assertFalse(mHost.screenText().contains(text(R.string.quit_message)));
        press(CommonCodes.DPAD_DOWN);
        assertEquals(1, GameHost.field(mHost.sceneController(), "mMainSelectedItem"));
    }

    @Test
    public void buttonsReachTheGameAndADisconnectPausesIt() {
        // Marks every tutorial as shown before boot, one pref_tutorial_<event name> key per
        // GameEvent value, so no tutorial dialog pauses the level when it opens.
        SharedPreferences.Editor shown = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        for (GameEvent event : GameEvent.values()) {
            shown.putBoolean("pref_tutorial_" + event.name(), true);
        }
        shown.commit();
        mHost = GameHost.startGame();
        press(CommonCodes.X_BUTTON, CommonCodes.X_BUTTON, CommonCodes.X_BUTTON);
        long end = System.currentTimeMillis() + 20000;
        // The level loads asynchronously: runs the host in 100 ms slices for at most 20 s until
        // the scene controller is an XmlSceneController, then waits up to 15 s more for the scene
        // to show.
        while (!(mHost.sceneController() instanceof XmlSceneController) && System.currentTimeMillis() < end) {
            mHost.run(100);
        }
        mHost.runUntilSceneShown(15000);
        XmlSceneController game = (XmlSceneController) mHost.sceneController();
        // From here the service is called directly, pressing and then releasing A for player 1;
        // the 100 ms run after each call lets the engine state follow.
        service().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.A_BUTTON, true);
        mHost.run(100);
        assertTrue(service().isEngineActive());
        service().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.A_BUTTON, false);
        mHost.run(100);
        assertFalse(service().isEngineActive());
        // A disconnect during play must both show the disconnected toast and set the level's
        // mGameIsPaused.
        mHost.send("GT:DISCONNECT");
        mHost.run(200);
        assertEquals(text(R.string.controller_disconnected_message), ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) GameHost.field(game, "mGameIsPaused"));
    }

    @Test
    public void aDisconnectOnTheMenuShowsTheToast() {
        mHost = GameHost.startGame();
        // Connecting shows no toast, so the latest toast text stays null; only the later
        // disconnect shows one, even on the menu.
        mHost.send("GT:CONNECT");
        assertTrue(ShadowToast.getTextOfLatestToast() == null);
        mHost.send("GT:DISCONNECT");
        assertEquals(text(R.string.controller_disconnected_message), ShadowToast.getTextOfLatestToast());
    }
}
