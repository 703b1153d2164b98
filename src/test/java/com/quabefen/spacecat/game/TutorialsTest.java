package com.quabefen.spacecat.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.dialogs.LevelCompletedDialog;
import com.quabefen.spacecat.dialogs.TutorialDialog;
import com.quabefen.spacecat.game.utils.OctreeMatrix;
import com.quabefen.spacecat.host.GameHost;
import com.threed.jpct.SimpleVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The in-game tutorials: each shows once, kept in preferences; the octree tells each sighting once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TutorialsTest {

    @Test
    public void eachTutorialShowsOnceAcrossPlays() {
        GameHost host = GameHost.startGame();
        host.sendAll("BUTTON_A", "BUTTON_A", "BUTTON_A", "WAIT:500");
        // On the pad at the start: the take-off tutorial alone (the goal pad, in sight too, waits).
        assertTutorial(host, R.string.tutorial_takeoff_controller);
        host.sendAll("BUTTON_B", "BUTTON_A:3000");
        assertTutorial(host, R.string.tutorial_move_controller);
        host.sendAll("BUTTON_B", "DPAD_RIGHT:1400", "WAIT:3000");
        assertTutorial(host, R.string.tutorial_hits);
        host.sendAll("BUTTON_B", "WAIT:6000");
        assertTrue(host.describe(), host.sceneController() instanceof XmlSceneController
                && GameHost.field(host.sceneController(), "mCurrentDialog") instanceof LevelCompletedDialog);

        host.send("BUTTON_B"); // closes the dialog, to the main menu

        // Played again: a new controller reads the shown tutorials from preferences. The goal
        // pad's tutorial, held back in the first play, shows now.
        openLevel(host, 0);
        assertTutorial(host, R.string.tutorial_land);
        host.sendAll("BUTTON_B", "BUTTON_A:3000", "DPAD_RIGHT:1400", "WAIT:3000");
        XmlSceneController c = (XmlSceneController) host.sceneController();
        assertFalse(host.screenText(), (Boolean) GameHost.field(c, "mGameIsPaused")
                && GameHost.field(c, "mCurrentDialog") instanceof TutorialDialog);
    }

    @Test
    public void theOctreeTellsEachSightingOnce() throws Exception {
        GameHost host = GameHost.startGame();
        openLevel(host, 8); // a fan, a medkit, a mouse and the goal pad
        XmlSceneController c = (XmlSceneController) host.sceneController();
        // The take-off tutorial holds the scene still while the test moves the point.
        final List<GameEvent> told = new ArrayList<>();
        Level level = (Level) GameHost.field(c, "mLevel");
        XmlSceneController counter = new XmlSceneController((SpaceCatActivity) host.activity, host.renderer(), level) {
            @Override
            public void onGameEvent(GameEvent gameEvent) {
                told.add(gameEvent);
            }
        };
        OctreeMatrix octree = (OctreeMatrix) GameHost.field(GameHost.field(c, "mScene"), "mOctrees");
        Field controller = OctreeMatrix.class.getDeclaredField("mController");
        controller.setAccessible(true);
        controller.set(octree, counter);

        octree.onUpdate(new SimpleVector(0, 89, 0), 25); // the start: nothing near enough
        assertEquals(Collections.emptyList(), told);
        List<GameEvent> expected = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (float x : new float[] {-210, -490, -1070}) {
                octree.onUpdate(new SimpleVector(x, 60, 0), 25);
                octree.onUpdate(new SimpleVector(0, 89, 0), 25);
            }
            if (pass == 0) {
                expected.addAll(List.of(GameEvent.CAT_ENTERS_AWARENESS_SPHERE, GameEvent.MEDKIT_ON_SIGHT,
                        GameEvent.GOAL_PAD_ON_SIGHT));
            }
            assertEquals(expected, told);
        }
    }

    private static void assertTutorial(GameHost host, int text) {
        XmlSceneController c = (XmlSceneController) host.sceneController();
        assertTrue(host.screenText(), GameHost.field(c, "mCurrentDialog") instanceof TutorialDialog
                && (Boolean) GameHost.field(c, "mGameIsPaused"));
        assertEquals(host.activity.getString(text), host.screenText());
    }

    static void openLevel(GameHost host, int position) {
        SpaceCatActivity activity = (SpaceCatActivity) host.activity;
        activity.openLevel(GameWorld.getWorldList(activity).get(0).getLevel(position));
        host.runUntilSceneShown(10000);
    }
}
