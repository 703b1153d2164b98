package com.quabefen.spacecat.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SoundManager;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.dialogs.GameOverDialog;
import com.quabefen.spacecat.dialogs.LevelCompletedDialog;
import com.quabefen.spacecat.dialogs.PauseDialog;
import com.quabefen.spacecat.dialogs.TutorialDialog;
import com.quabefen.spacecat.host.GameHost;
import com.quabefen.spacecat.menu.MainMenuSceneController;
import com.threed.jpct.SimpleVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Playing level 1 of world 1 through the real activity, controllers, scene and dialogs, with the
 * controller's keys. Keys are held until the cat gets where it should (the update timer runs in
 * real time), and every wait is bounded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayLevelTest {

    GameHost mHost;

    XmlSceneController ctl() {
        return (XmlSceneController) mHost.sceneController();
    }

    SpaceCat cat() {
        return ((XMLScene) GameHost.field(ctl(), "mScene")).getCat();
    }

    SimpleVector pos() {
        return cat().getTranslation(new SimpleVector());
    }

    Object dialog() {
        return GameHost.field(ctl(), "mCurrentDialog");
    }

    boolean paused() {
        return (Boolean) GameHost.field(ctl(), "mGameIsPaused");
    }

    /** Whether the current dialog has finished appearing and takes keys. */
    boolean dialogReady() {
        return paused() && dialog() != null && (Boolean) GameHost.field(dialog(), "mIsShowing");
    }

    void key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        mHost.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    /**
     * Runs frames until the condition holds, at most maxMs; a tutorial that opens on the way is
     * closed with B, as a player does.
     */
    void until(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + mHost.describe(), System.currentTimeMillis() < end);
            if (dialog() instanceof TutorialDialog && dialogReady()) {
                mHost.send("BUTTON_B");
            } else {
                mHost.run(GameHost.FRAME_MS);
            }
        }
    }

    /** Boots the game and opens level 1 of world 1 from the main menu: play, world 1, level 1. */
    void openFirstLevel() {
        mHost = GameHost.startGame();
        mHost.sendAll("BUTTON_A", "BUTTON_A", "BUTTON_A");
        waitForLevel();
    }

    void waitForLevel() {
        long end = System.currentTimeMillis() + 15000;
        while (!(mHost.sceneController() instanceof XmlSceneController) && System.currentTimeMillis() < end) {
            mHost.run(GameHost.FRAME_MS);
        }
        mHost.runUntilSceneShown(15000);
        assertTrue(mHost.sceneController() instanceof XmlSceneController);
    }

    /** Holds a key (repeating it, as a held key does) until the condition holds. */
    void hold(int code, BooleanSupplier condition) {
        until(() -> {
            key(KeyEvent.ACTION_DOWN, code);
            return condition.getAsBoolean();
        }, 20000);
        key(KeyEvent.ACTION_UP, code);
    }

    /** Lets the level run until its first tutorial is closed and the game runs. */
    void settle() {
        long start = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() - start > 800 && !paused(), 10000);
    }

    @Test
    public void levelOneFlownByKeysWinsStarsPillsAndUnlocksLevelTwo() {
        openFirstLevel();
        assertTrue(GameWorld.getWorldList(mHost.activity).get(0).getLevel(1).isLocked());
        int coins = PillTreeTools.loadPillCoins(mHost.activity);
        // Engine on A until the cat is above its pad (smoke leaves the engine), then steering on
        // the D-pad towards the goal pad.
        boolean[] smoke = {false};
        hold(KeyEvent.KEYCODE_BUTTON_A, () -> {
            smoke[0] |= !((List<?>) GameHost.field(GameHost.field(cat(), "mSmokeParticleSystem"), "mVisibleParticles")).isEmpty();
            return pos().y < 89 - 60;
        });
        assertTrue(smoke[0]);
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> pos().x < -110);
        until(() -> dialog() instanceof LevelCompletedDialog && mHost.screenText().contains("Pills"), 30000);

        // The bars show fuel and life; the hard landing sounded.
        assertEquals(ctl().getFuel(), (Float) GameHost.field(mHost.activity.findViewById(R.id.layout_fuel), "mValue"), 0f);
        assertEquals(ctl().getLife(), (Float) GameHost.field(mHost.activity.findViewById(R.id.layout_life), "mValue"), 0f);
        assertTrue(ctl().getFuel() < 1 && ctl().getLife() < 1);
        SoundPool pool = (SoundPool) GameHost.field(GameHost.field(ctl(), "mSoundManager"), "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cat_hit_solid) || shadowOf(pool).wasResourcePlayed(R.raw.cat_hit_solid2)
                || shadowOf(pool).wasResourcePlayed(R.raw.cat_hit_solid3));

        int total = ctl().getLifeBonus() + ctl().getFuelBonus() + ctl().getMiceBonus();
        int stars = total >= 3500 ? 3 : total >= 2000 ? 2 : 1;
        int pills = stars == 1 ? 10 : stars == 2 ? 25 : 50;
        assertTrue(mHost.screenText().contains(total + "\n+" + pills + " Pills"));
        ImageView starsView = mHost.activity.findViewById(R.id.success_stars);
        int[] starImages = {R.drawable.menu_win_1stars, R.drawable.menu_win_2stars, R.drawable.menu_win_3stars};
        assertEquals(starImages[stars - 1], shadowOf(starsView.getDrawable()).getCreatedFromResId());
        assertEquals(coins + pills, PillTreeTools.loadPillCoins(mHost.activity));
        GameWorld world = GameWorld.getWorldList(mHost.activity).get(0);
        assertEquals(stars, world.getLevel(0).getNumStars());
        assertFalse(world.getLevel(1).isLocked());

        // Next (preselected) opens level 2.
        mHost.send("BUTTON_A");
        waitForLevel();
        assertEquals("level00_scene01", ((com.quabefen.spacecat.data.Level) GameHost.field(ctl(), "mLevel")).getFileName());
    }

    @Test
    public void crashAndDryTankEndInGameOverWithRetryAndExit() {
        openFirstLevel();
        settle();
        // A crash: one life left, a hard fall back on the pad.
        GameHost.setField(cat(), "mLife", 1f);
        hold(KeyEvent.KEYCODE_BUTTON_A, () -> pos().y < 89 - 60);
        until(() -> dialog() instanceof GameOverDialog && dialogReady(), 20000);
        assertTrue(ctl().getLife() <= 0);
        mHost.send("BUTTON_A"); // retry (preselected)
        waitForLevel();
        settle();
        assertEquals(1f, ctl().getLife(), 0f);

        // A dry tank: off the pad with no fuel left, the cat lands on the floor and is lost.
        hold(KeyEvent.KEYCODE_BUTTON_A, () -> pos().y < 89 - 40);
        GameHost.setField(cat(), "mCurrentFuel", 0f);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> pos().x > 100);
        until(() -> dialog() instanceof GameOverDialog && dialogReady(), 30000);
        assertTrue(ctl().getLife() > 0);
        assertTrue(pos().y > 300);
        mHost.sendAll("DPAD_DOWN", "BUTTON_A"); // exit
        mHost.runUntilSceneShown(15000);
        assertTrue(mHost.sceneController() instanceof MainMenuSceneController);
    }

    @Test
    public void pauseByBackStartBatteryAndActivityPauseTogglesSoundContinuesAndExits() {
        openFirstLevel();
        settle();
        mHost.send("BACK");
        until(this::dialogReady, 5000);
        assertTrue(dialog() instanceof PauseDialog);
        SimpleVector frozen = pos();
        boolean sound = new Settings(mHost.activity).isSoundEnabled();
        mHost.send("BUTTON_A"); // sound, preselected
        assertEquals(!sound, new Settings(mHost.activity).isSoundEnabled());
        assertTrue(mHost.screenText().contains(mHost.activity.getString(sound ? R.string.sound_off : R.string.sound_on)));
        assertEquals(frozen, pos());
        mHost.sendAll("DPAD_DOWN", "BUTTON_A"); // continue
        until(() -> !paused(), 5000);

        mHost.send("BATTERY_LOW");
        until(this::dialogReady, 5000);
        mHost.send("BUTTON_START"); // closes it
        until(() -> !paused(), 5000);

        mHost.send("PAUSE"); // the activity pauses and resumes
        until(this::dialogReady, 5000);
        assertTrue(dialog() instanceof PauseDialog);
        mHost.sendAll("DPAD_DOWN", "DPAD_DOWN", "BUTTON_A"); // exit
        mHost.runUntilSceneShown(15000);
        assertTrue(mHost.sceneController() instanceof MainMenuSceneController);
    }

    @Test
    public void searchKeySavesScreenshot() {
        openFirstLevel();
        File shot = new File(Environment.getExternalStorageDirectory(), "spacecat/screenshot0.jpg");
        assertFalse(shot.exists());
        mHost.send("SEARCH");
        assertTrue(shot.length() > 0);
        assertEquals(mHost.activity.getString(R.string.saving_screenshot),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowMemoryLowersQualityOnce() {
        openFirstLevel();
        assertNotNull(GameHost.field(cat(), "mSparksParticleSystem"));
        mHost.send("LOW_MEMORY");
        assertFalse((Boolean) GameHost.field(cat(), "mHighQuality"));
        assertNull(GameHost.field(cat(), "mSparksParticleSystem"));
        mHost.send("LOW_MEMORY");
        assertFalse(Settings.isHighQualityEnabled(mHost.activity));
        // The level plays on without its effects.
        settle();
        hold(KeyEvent.KEYCODE_BUTTON_A, () -> pos().y < 89 - 40);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void engineSoundLoopsOnceAtATimeWhenTheTimerThreadDrivesIt() throws Exception {
        openFirstLevel();
        settle();
        SoundManager sounds = (SoundManager) GameHost.field(ctl(), "mSoundManager");
        MediaPlayer motor = ((Map<GameEvent, MediaPlayer>) GameHost.field(sounds, "mSoundEventMap"))
                .get(GameEvent.ENGINE_START_WORKING);
        fromTimerThread(() -> sounds.playSoundForEvent(GameEvent.ENGINE_START_WORKING));
        mHost.run(2000); // ten rounds of the looping motor sound
        assertTrue(motor.isPlaying());
        assertTrue(waitingMessages() < 50);
        fromTimerThread(() -> sounds.playSoundForEvent(GameEvent.ENGINE_STOP_WORKING));
        assertFalse(motor.isPlaying());
    }

    /** Runs a call on another thread, as the game's update timer does. */
    private static void fromTimerThread(Runnable call) throws InterruptedException {
        Thread timer = new Thread(call);
        timer.start();
        timer.join();
    }

    /** The messages that wait in the main looper's queue. */
    private static int waitingMessages() throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Object m = head.get(Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
            count++;
        }
        return count;
    }
}
