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

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.List;

/** The in-game tutorials: each shows once, kept in preferences; the octree tells each sighting once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TutorialsTest {

    @Test
    public void eachTutorialShowsOnceAcrossPlays() {
        GameHost host = GameHost.startGame();
        host.sendAll("BUTTON_A", "BUTTON_A", "BUTTON_A");
        host.runUntilSceneShown(10000);
        // On the pad at the start: the take-off tutorial alone (the goal pad, in sight too, waits);
        // the steering one once the cat rises, the hits one at the hard landing.
        assertEquals(texts(host, R.string.tutorial_takeoff_controller, R.string.tutorial_move_controller,
                R.string.tutorial_hits), flyToTheGoal(host));

        host.send("BUTTON_B"); // closes the dialog, to the main menu

        // Played again: a new controller reads the shown tutorials from preferences. The goal
        // pad's tutorial, held back in the first play, shows now, and no other.
        openLevel(host, 0);
        assertEquals(texts(host, R.string.tutorial_land), flyToTheGoal(host));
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
        GameHost.setField(octree, "mController", counter);

        octree.onUpdate(new SimpleVector(0, 89, 0), XmlSceneController.UPDATE_TIMESTAMP); // the start: nothing near enough
        assertEquals(Collections.emptyList(), told);
        List<GameEvent> expected = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (float x : new float[] {-210, -490, -1070}) {
                octree.onUpdate(new SimpleVector(x, 60, 0), XmlSceneController.UPDATE_TIMESTAMP);
                octree.onUpdate(new SimpleVector(0, 89, 0), XmlSceneController.UPDATE_TIMESTAMP);
            }
            if (pass == 0) {
                expected.addAll(List.of(GameEvent.CAT_ENTERS_AWARENESS_SPHERE, GameEvent.MEDKIT_ON_SIGHT,
                        GameEvent.GOAL_PAD_ON_SIGHT));
            }
            assertEquals(expected, told);
        }
    }

    private static List<String> texts(GameHost host, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(host.activity.getString(id));
        }
        return texts;
    }

    /**
     * Flies level 1 of world 1 from its pad to the goal pad with the keys: A until the cat is above
     * its pad, then right until it is on its way to the goal pad, then until the level-completed
     * dialog shows. Each tutorial on the way, with the game paused by it, is closed with B; gives
     * their texts in order.
     */
    public static List<String> flyToTheGoal(GameHost host) {
        List<String> tutorials = new ArrayList<>();
        fly(host, "BUTTON_A", () -> cat(host).y < 89 - 60, tutorials);
        fly(host, "DPAD_RIGHT", () -> cat(host).x < -110, tutorials);
        fly(host, null, () -> dialog(host) instanceof LevelCompletedDialog, tutorials);
        return tutorials;
    }

    private static void fly(GameHost host, String key, BooleanSupplier done, List<String> tutorials) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(host.describe(), System.currentTimeMillis() < end);
            Object dialog = dialog(host);
            if (dialog instanceof TutorialDialog && (Boolean) GameHost.field(dialog, "mIsShowing")) {
                assertTrue((Boolean) GameHost.field(host.sceneController(), "mGameIsPaused"));
                tutorials.add(host.screenText());
                host.send("BUTTON_B");
            } else if (key != null) {
                host.hold(key, GameHost.FRAME_MS);
            } else {
                host.run(GameHost.FRAME_MS);
            }
        }
        if (key != null) {
            host.release(key);
        }
    }

    private static Object dialog(GameHost host) {
        return GameHost.field(host.sceneController(), "mCurrentDialog");
    }

    private static SimpleVector cat(GameHost host) {
        return ((XMLScene) GameHost.field(host.sceneController(), "mScene")).getCat().getTranslation(new SimpleVector());
    }

    static void openLevel(GameHost host, int position) {
        SpaceCatActivity activity = (SpaceCatActivity) host.activity;
        activity.openLevel(GameWorld.getWorldList(activity).get(0).getLevel(position));
        host.runUntilSceneShown(10000);
    }
}
