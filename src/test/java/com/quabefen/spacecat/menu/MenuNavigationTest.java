/*
 * Walks the level grid of the play screen with keys, checking the highlight through the scene text
 * and the scroll offset through the scene's private mLevelsMenuPos. The numbers show three levels
 * to a row and an offset of -44 for each two rows down, held at -132 at the bottom; positions are
 * kept per world and come back in a second startGame.
 */
package com.quabefen.spacecat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SceneController;
import com.quabefen.spacecat.host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the play screen: grid edges, scrolling, positions kept per world, locked levels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MenuNavigationTest {

    private static MainMenuScene scene(GameHost host) {
        return (MainMenuScene) GameHost.field(host.sceneController(), "mScene");
    }

    /** Asserts that level number n (1-based) is the one highlighted. */
    private static void assertSelected(GameHost host, int n) {
        // The space after the number keeps level 1 from matching level_selected_13.
        assertTrue(MainMenuTest.object(host, "mn_4_" + n).contains("texture=level_selected_" + n + " "));
    }

    private static int strip(GameHost host) {
        return (Integer) GameHost.field(scene(host), "mLevelsMenuPos");
    }

    @Test
    public void gridEdges() {
        GameHost host = GameHost.startGame();
        host.sendAll("BUTTON_A", "BUTTON_A", "DPAD_UP");
        assertSelected(host, 1);
        // Three right presses from level 1 stop at 3, the row's end; left past level 1 closes the
        // grid.
        host.sendAll("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertSelected(host, 3);
        host.sendAll("DPAD_LEFT", "DPAD_LEFT");
        assertSelected(host, 1);
        assertTrue(scene(host).isShowingLevels());
        host.send("DPAD_LEFT");
        assertFalse(scene(host).isShowingLevels());
        assertTrue(scene(host).isOnLevelsScreen());
        host.send("DPAD_RIGHT");
        // Nine down presses from level 1 reach 25, eight rows down, so the last press is held at
        // the bottom edge.
        for (int i = 0; i < 9; i++) {
            host.send("DPAD_DOWN");
        }
        assertSelected(host, 25);
        // four pages down from the top, but the strip stops at its third
        assertEquals(-132, strip(host));
    }

    @Test
    public void scrollingAndPositionsKeptPerWorldAcrossRuns() {
        GameHost host = GameHost.startGame();
        host.sendAll("BUTTON_A", "BUTTON_A", "DPAD_DOWN");
        assertEquals(0, strip(host));
        // Rows start 1, 4, 7, so down then right reaches 8; the third row scrolls the strip to
        // -44, and going up to row 2 scrolls it back to 0.
        host.sendAll("DPAD_DOWN", "DPAD_RIGHT");
        assertSelected(host, 8);
        assertEquals(-44, strip(host));
        host.send("DPAD_UP");
        assertEquals(0, strip(host));
        host.send("DPAD_DOWN");
        assertEquals(-44, strip(host));

        host.sendAll("BACK", "DPAD_DOWN", "DPAD_RIGHT");
        assertSelected(host, 1);
        assertEquals(0, strip(host));
        host.sendAll("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertSelected(host, 13);
        assertEquals(-88, strip(host));

        // A second game opens on world 1's level 8 and world 2's level 13 with their offsets, so
        // the positions outlast the first host.
        GameHost again = GameHost.startGame();
        again.sendAll("BUTTON_A", "BUTTON_A");
        assertSelected(again, 8);
        assertEquals(-44, strip(again));
        again.sendAll("BACK", "DPAD_DOWN", "BUTTON_A");
        assertSelected(again, 13);
        assertEquals(-88, strip(again));
    }

    @Test
    public void lockedLevelDoesNothing() {
        GameHost host = GameHost.startGame();
        SceneController<?, ?> menu = host.sceneController();
        // Level 2 of world 1 is locked: A there opens no loading view and keeps the same scene
        // controller.
        host.sendAll("BUTTON_A", "BUTTON_A", "DPAD_RIGHT", "BUTTON_A");
        assertNull(host.activity.findViewById(R.id.loadingView));
        assertSame(menu, host.sceneController());
        assertTrue(scene(host).isShowingLevels());
        assertSelected(host, 2);
    }
}
