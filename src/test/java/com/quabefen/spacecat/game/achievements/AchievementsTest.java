/*
 * Tests the achievement rules of AchievementsManager in two ways: one test wins a real level from
 * the menu with 23 arcade levels already marked finished, while the other calls checkAchievements
 * directly for each row of a rule table. Each test sets the shared fields, which the helpers then
 * read: assertUnlocked checks the preference flag, the shown toasts and the console's completed
 * list, and setLevels and setStars write the world 1 preferences a rule reads.
 * DatabaseInterfaceService.getCompletedAchievements() gathers what the manager reports, so it is
 * cleared before each check whose result is compared.
 */
package com.quabefen.spacecat.game.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.dialogs.LevelCompletedDialog;
import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.TutorialsTest;
import com.quabefen.spacecat.game.XMLScene;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.host.GameHost;
import com.quabefen.spacecat.menu.MainMenuScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The twelve achievement rules: unlocked on their event, saved, shown, reported to the console. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AchievementsTest {

    /**
     * Set by each test before use; the table's lambdas read mController only when they run, after
     * it has been assigned.
     */
    private GameHost mHost;
    private SharedPreferences mPrefs;
    private XmlSceneController mController;

    @Test
    public void winningTheTwentyFourthLevelInArcadeUnlocksTheArcadeLicence() {
        mHost = GameHost.startGame();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mHost.activity);
        DatabaseInterfaceService.getCompletedAchievements().clear();
        // Marks levels 1 to 23 (first=1, end=24 gives 23 levels) and clears level 0, so winning
        // the first level completes all 24.
        setLevels("%s_scene%02d_arcade", 1, 24, true); // 23 other levels finished in arcade
        mHost.sendAll("BUTTON_A", "BUTTON_A", "BUTTON_A");
        mHost.runUntilSceneShown(10000);
        // Tutorials met on the way are closed by the flight, and the list of their texts is not
        // needed here.
        TutorialsTest.flyToTheGoal(mHost);

        assertTrue(mHost.describe(), GameHost.field(mHost.sceneController(), "mCurrentDialog") instanceof LevelCompletedDialog);
        assertUnlocked("license_arcade");
    }

    @Test
    public void eachRuleUnlocksOnItsEventOnlyWhenItsConditionHolds() throws Exception {
        mHost = GameHost.startGame();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mHost.activity);
        SpaceCatActivity activity = (SpaceCatActivity) mHost.activity;
        activity.openLevel(GameWorld.getWorldList(activity).get(0).getLevel(0));
        mHost.runUntilSceneShown(10000);
        mController = (XmlSceneController) mHost.sceneController();
        AchievementsManager manager = (AchievementsManager) GameHost.field(mController, "mAchievementsManager");
        mController.pause(); // no-op while the take-off tutorial already holds the game still
        Object cat = ((XMLScene) GameHost.field(mController, "mScene")).getCat();
        float maxFuel = (Float) GameHost.field(cat, "mMaxFuel");
        float maxLife = (Float) GameHost.field(cat, "mMaxLife");
        // Cleared after the level has opened, so only the checks below fill the list.
        DatabaseInterfaceService.getCompletedAchievements().clear();
        // Starts at half fuel, so neither fuel rule holds until its own row sets the fuel.
        GameHost.setField(cat, "mCurrentFuel", maxFuel / 2);

        // Each row: the rule, its event, a state just short of its condition, then one that meets it.
        Object[][] rules = {
            {"license_arcade", GameEvent.CAT_WINS,
                (Runnable) () -> setLevels("%s_scene%02d_arcade", 0, 23, true),
                (Runnable) () -> setLevels("%s_scene%02d_arcade", 0, 24, true)},
            {"license_realistic", GameEvent.CAT_WINS,
                (Runnable) () -> setLevels("%s_scene%02d_realistic", 0, 23, true),
                (Runnable) () -> setLevels("%s_scene%02d_realistic", 0, 24, true)},
            {"empty_finish", GameEvent.CAT_WINS,
                (Runnable) () -> GameHost.setField(cat, "mCurrentFuel", maxFuel / 1000),
                (Runnable) () -> GameHost.setField(cat, "mCurrentFuel", 0f)},
            {"refuel_empty", GameEvent.START_REFUELING,
                (Runnable) () -> GameHost.setField(cat, "mCurrentFuel", maxFuel / 1000),
                (Runnable) () -> GameHost.setField(cat, "mCurrentFuel", 0f)},
            {"half_star", GameEvent.CAT_WINS,
                (Runnable) () -> setStars(35), (Runnable) () -> setStars(36)},
            {"all_star", GameEvent.CAT_WINS,
                (Runnable) () -> setStars(71), (Runnable) () -> setStars(72)},
            {"50_mice", GameEvent.MOUSE_CAPTURED,
                (Runnable) () -> GameHost.setField(mController, "mTotalMice", 49),
                (Runnable) () -> GameHost.setField(mController, "mTotalMice", 50)},
            {"100_mice", GameEvent.MOUSE_CAPTURED,
                (Runnable) () -> GameHost.setField(mController, "mTotalMice", 99),
                (Runnable) () -> GameHost.setField(mController, "mTotalMice", 100)},
            {"danger_finish", GameEvent.CAT_WINS,
                (Runnable) () -> GameHost.setField(cat, "mLife", maxLife * 0.11f),
                (Runnable) () -> GameHost.setField(cat, "mLife", maxLife * 0.09f)},
            {"perfect_level", GameEvent.CAT_WINS,
                (Runnable) () -> GameHost.setField(GameHost.field(mController, "mLevel"), "mPerfect", false),
                (Runnable) () -> GameHost.setField(GameHost.field(mController, "mLevel"), "mPerfect", true)},
            {"10_perfect", GameEvent.CAT_WINS,
                (Runnable) () -> setLevels("%s_scene%02d_perfect", 1, 10, true),
                (Runnable) () -> setLevels("%s_scene%02d_perfect", 1, 11, true)},
        };
        // Each rule must stay locked in its short state with its event, and in its met state with
        // another event, then unlock on its event alone.
        for (int i = 0; i < rules.length; i++) {
            String id = (String) rules[i][0];
            GameEvent event = (GameEvent) rules[i][1];
            // A CAT_WINS rule is checked with MOUSE_CAPTURED and every other rule with CAT_WINS,
            // so the met condition alone is shown not to unlock it.
            GameEvent other = event == GameEvent.CAT_WINS ? GameEvent.MOUSE_CAPTURED : GameEvent.CAT_WINS;
            ((Runnable) rules[i][2]).run();
            manager.checkAchievements(mController, event);
            ((Runnable) rules[i][3]).run();
            manager.checkAchievements(mController, other);
            // Nothing may be reported yet, and the preference must still be locked; a missing key
            // reads as locked through the true default.
            assertEquals(id + " too early", Collections.emptyList(), DatabaseInterfaceService.getCompletedAchievements());
            assertTrue(id, mPrefs.getBoolean("pref_ach_" + id + "_locked", true));

            // The real check runs off the main thread, and the toast it posts only shows once the
            // main looper runs.
            onTimerThread(() -> manager.checkAchievements(mController, event));
            List<String> expected = new ArrayList<>(List.of(id));
            // By the last row, every other rule has been unlocked, so the same check is expected
            // to report pill_master as well.
            if (i == rules.length - 1) {
                expected.add("pill_master"); // the last one still locked
            }
            assertEquals(expected, DatabaseInterfaceService.getCompletedAchievements());
            assertUnlocked(id);
            ((Runnable) rules[i][2]).run(); // back to a state where it does not hold
            DatabaseInterfaceService.getCompletedAchievements().clear();
        }
        assertUnlocked("pill_master");
        // Every rule is now unlocked, so a further win must report nothing again.
        manager.checkAchievements(mController, GameEvent.CAT_WINS);
        assertEquals("none twice", Collections.emptyList(), DatabaseInterfaceService.getCompletedAchievements());
        // A new manager built from the same preferences finds nothing locked, which shows the
        // unlocks were saved.
        assertEquals("saved", Collections.emptyList(),
                GameHost.field(new AchievementsManager(mController, mHost.activity), "mLocked"));
    }

    /** Runs off the main thread, as the game's update timer does, then runs what it posted. */
    private static void onTimerThread(Runnable check) throws InterruptedException {
        Thread timer = new Thread(check);
        timer.start();
        timer.join();
        // The join ensures the check has finished, so everything it posted is already queued when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saved as unlocked, and the toast shows its title. */
    private void assertUnlocked(String id) {
        assertFalse(id, mPrefs.getBoolean("pref_ach_" + id + "_locked", true));
        // The title is found by its resource name; an id with no such string gives 0, and
        // getString then throws.
        int res = mHost.activity.getResources().getIdentifier("ach_name_" + id, "string", mHost.activity.getPackageName());
        List<String> titles = new ArrayList<>();
        // Every toast shown since the game started is gathered, so the check is whether the title
        // is among them, not whether it is the latest.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            titles.add(((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains(mHost.activity.getString(res)));
        // pill_master is left out because the completed list was cleared after the row that
        // reported it.
        if (!id.equals("pill_master")) {
            assertTrue(DatabaseInterfaceService.getCompletedAchievements().contains(id));
        }
    }

    /** Sets a level flag of world 1 for the levels from first to before end, clears the rest. */
    private void setLevels(String format, int first, int end, boolean value) {
        SharedPreferences.Editor e = mPrefs.edit();
        for (int i = 0; i < MainMenuScene.NUM_LEVELS_PER_WORLD; i++) {
            // The key is formatted with world "level00" and the index; for example, the arcade
            // format with i = 3 gives "level00_scene03_arcade". Levels outside first to before end
            // are written false.
            e.putBoolean(String.format(format, "level00", i), value && i >= first && i < end);
        }
        // Written synchronously, so the manager reads the new values in the next check.
        e.commit();
    }

    /** Gives world 1 this many stars, three a level from the second level on. */
    private void setStars(int stars) {
        SharedPreferences.Editor e = mPrefs.edit();
        for (int i = 1; i < MainMenuScene.NUM_LEVELS_PER_WORLD; i++) {
            // Level i gets stars - 3(i - 1), clamped to 0..3, and level 0 is never written. For 35
            // stars, levels 1 to 11 get 3 (33 in all), level 12 gets 2 and later levels get 0; 36
            // gives 3 to levels 1 to 12.
            e.putInt(String.format("pref_world_level00_level_%02d", i), Math.max(0, Math.min(3, stars - 3 * (i - 1))));
        }
        e.commit();
    }

}
