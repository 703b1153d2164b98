/*
 * Checks each main-menu action through the running activity: the rows from play to help, the quit
 * dialog, world and level picking, opening a level, and the game controller service. Tests assign
 * mHost first and read the screen through it: object() finds an object's line in the scene text,
 * scene() reads the private scene field, and realistic() and soundOn() read the saved settings so
 * a toggle is checked against its value from before the key.
 */
package com.quabefen.spacecat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.greenthrottle.gcs.api.ControllerEvent.CommonCodes;
import com.greenthrottle.unifier.ControllerPlayer;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.RandomFactUtilTest;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main menu's jobs, each through the real activity with keys (or the controller). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainMenuTest {

    /**
     * Null until a test starts the game; the helpers below read it, so they must run after that.
     */
    private GameHost mHost;

    private MainMenuScene scene() {
        return (MainMenuScene) GameHost.field(mHost.sceneController(), "mScene");
    }

    /** The scene line of one object: "name texture=... transparency=...". */
    static String object(GameHost host, String name) {
        for (String line : host.sceneText().split("\n")) {
            // The space after the name keeps mn_1_1 from matching a line for mn_1_10; when no line
            // matches, null comes back and a chained call in the test fails with
            // NullPointerException.
            if (line.startsWith(name + " ")) {
                return line;
            }
        }
        return null;
    }

    private boolean realistic() {
        // Reads the mode from the default shared preferences through the static helper.
        return Settings.isControlModeRealistic(PreferenceManager.getDefaultSharedPreferences(mHost.activity));
    }

    private boolean soundOn() {
        return new Settings(mHost.activity).isSoundEnabled();
    }

    @Test
    public void mainRowsPlayModeCustomizeSoundHelp() {
        mHost = GameHost.startGame();
        // The highlighted row is the one whose line ends with transparency=7: first mn_1_1, then
        // mn_1_2 after one step down.
        assertTrue(object(mHost, "mn_1_1").endsWith("transparency=7"));
        mHost.send("BUTTON_A");
        assertTrue(scene().isOnLevelsScreen());
        mHost.sendAll("BACK", "DPAD_DOWN");
        assertTrue(scene().isOnMainScreen());
        assertTrue(object(mHost, "mn_1_2").endsWith("transparency=7"));

        // Comparing with the value from before lets the test pass whichever mode was saved.
        boolean wasRealistic = realistic();
        mHost.send("BUTTON_A");
        assertEquals(!wasRealistic, realistic());
        assertTrue(object(mHost, "mn_1_2").contains(realistic() ? "menu_control_real " : "menu_control_normal "));

        mHost.sendAll("DPAD_DOWN", "BUTTON_A");
        assertTrue(scene().isOnCustomizeScreen());
        mHost.sendAll("BACK", "DPAD_DOWN");
        assertTrue(scene().isOnMainScreen());

        boolean wasOn = soundOn();
        mHost.send("BUTTON_A");
        assertEquals(!wasOn, soundOn());
        // The sound row's image shows the new state: sound that was on gives menu_sound_off.
        assertTrue(object(mHost, "mn_1_4").contains(wasOn ? "menu_sound_off" : "menu_sound_on"));

        String first = mHost.activity.getString(R.string.tutorial_navigate_menu);
        // The help pages run disclaimer, navigation, takeoff with controller: left from the first
        // page shown reaches the disclaimer, right twice from there reaches the takeoff page, and
        // BACK leaves no text on screen.
        mHost.sendAll("DPAD_DOWN", "BUTTON_A");
        assertTrue(mHost.screenText().contains(first));
        mHost.send("DPAD_LEFT");
        assertTrue(mHost.screenText().contains(mHost.activity.getString(R.string.tutorial_disclaimer)));
        mHost.send("DPAD_RIGHT");
        assertTrue(mHost.screenText().contains(first));
        mHost.send("DPAD_RIGHT");
        assertTrue(mHost.screenText().contains(mHost.activity.getString(R.string.tutorial_takeoff_controller)));
        mHost.send("BACK");
        assertEquals("", mHost.screenText());
        assertTrue(scene().isOnMainScreen());
    }

    @Test
    public void backOnMainOpensQuitDialog() {
        mHost = GameHost.startGame();
        String message = mHost.activity.getString(R.string.quit_message);
        mHost.send("BACK");
        assertTrue(mHost.screenText().contains(message));
        // Closing by the button, then BACK twice, then BACK and A all leave the game running; only
        // BACK, down and A finishes the activity.
        mHost.activity.findViewById(R.id.mnu_pause_close).performClick();
        mHost.run(300);
        assertFalse(mHost.screenText().contains(message));
        mHost.sendAll("BACK", "BACK");
        assertFalse(mHost.screenText().contains(message));
        mHost.sendAll("BACK", "BUTTON_A");
        assertFalse(mHost.screenText().contains(message));
        assertFalse(mHost.activity.isFinishing());
        mHost.sendAll("BACK", "DPAD_DOWN", "BUTTON_A");
        assertTrue(mHost.activity.isFinishing());
    }

    @Test
    public void playScreenWorldsLevelsAndScreens() {
        mHost = GameHost.startGame();
        mHost.sendAll("BUTTON_A", "DPAD_DOWN");
        // A opens the play screen, down highlights world 2, right opens its levels and right, down
        // reach level 5.
        assertTrue(object(mHost, "mn_3_2").contains("world_2_selected"));
        mHost.send("DPAD_RIGHT");
        assertTrue(scene().isShowingLevels());
        mHost.sendAll("DPAD_RIGHT", "DPAD_DOWN");
        assertTrue(object(mHost, "mn_4_5").contains("level_selected_5"));
        mHost.send("BACK");
        assertFalse(scene().isShowingLevels());
        assertTrue(scene().isOnLevelsScreen());
        // L1 and R1 step through the screens in opposite directions: levels, main, customize with
        // L1 and back again with R1.
        mHost.send("BUTTON_L1");
        assertTrue(scene().isOnMainScreen());
        mHost.send("BUTTON_L1");
        assertTrue(scene().isOnCustomizeScreen());
        mHost.send("BUTTON_R1");
        assertTrue(scene().isOnMainScreen());
        mHost.send("BUTTON_R1");
        assertTrue(scene().isOnLevelsScreen());
    }

    @Test
    public void okOnUnlockedLevelShowsLoadingView() {
        mHost = GameHost.startGame();
        mHost.sendAll("BUTTON_A", "DPAD_DOWN", "BUTTON_A");
        long now = SystemClock.uptimeMillis();
        // The key for the highlighted level goes straight to the activity, and the loading view is
        // checked right after, before the host runs.
        mHost.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertNotNull(mHost.activity.findViewById(R.id.loadingView));
        String[] lines = mHost.screenText().split("\n");
        // The loading text has three lines: a tip, the name of the second world, and the level
        // number 1.
        assertEquals(3, lines.length);
        assertTrue(RandomFactUtilTest.tips(mHost.activity).contains(lines[0]));
        assertEquals(GameWorld.getWorldList(mHost.activity).get(1).getDisplayName(), lines[1]);
        assertEquals("1", lines[2]);
        mHost.runUntilSceneShown(10000);
    }

    @Test
    public void controllerDrivesTheMenu() {
        mHost = GameHost.startGame();
        SpaceCatActivity activity = (SpaceCatActivity) mHost.activity;
        // Press and release down, then press A without a release; the row is expected to show
        // realistic afterwards, so the test assumes normal mode at start.
        activity.getGreenThrottleService().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.DPAD_DOWN, true);
        activity.getGreenThrottleService().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.DPAD_DOWN, false);
        activity.getGreenThrottleService().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.A_BUTTON, true);
        mHost.run(300);
        assertTrue(object(mHost, "mn_1_2").contains("menu_control_real "));
        // Each B press toggles the quit dialog, open then closed.
        activity.getGreenThrottleService().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.B_BUTTON, true);
        mHost.run(300);
        assertTrue(mHost.screenText().contains(activity.getString(R.string.quit_message)));
        activity.getGreenThrottleService().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.B_BUTTON, true);
        mHost.run(300);
        assertFalse(mHost.screenText().contains(activity.getString(R.string.quit_message)));
        // Reporting the controller as disconnected shows a toast.
        activity.getGreenThrottleService().sendControllerAction(ControllerPlayer.PLAYER_1, false);
        mHost.run(100);
        assertEquals(activity.getString(R.string.controller_disconnected_message), ShadowToast.getTextOfLatestToast());
    }
}
