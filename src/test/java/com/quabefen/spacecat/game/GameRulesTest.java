/*
 * Checks the rules a level rests on: star scoring and its pill rewards, the effect of each kind of
 * collision, fuel burn and refuel, landing and losing, catching mice and winning on the goal pad.
 * open boots the game, opens the level and waits for it with PlayLevelTest's helpers, whose mHost
 * it sets, then stops the update timer and clears the tutorial status so that only step advances
 * the game. Private state of the cat and controller is read and written by reflection through
 * GameHost, so the tests depend on those field and method names.
 */
package com.quabefen.spacecat.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.TutorialStatus;
import com.quabefen.spacecat.dialogs.GameOverDialog;
import com.quabefen.spacecat.game.behavior.AirStreamBehavior;
import com.quabefen.spacecat.game.behavior.ObjectType;
import com.quabefen.spacecat.game.behavior.SlidingBehavior;
import com.quabefen.spacecat.host.GameHost;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * The rules a level rests on. Each level is opened through the activity; then the update timer is
 * stopped and the controller and cat are driven with fixed 25 ms steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameRulesTest {

    /**
     * Used only for its level helpers; open sets its mHost, which then serves as this test's host.
     */
    private final PlayLevelTest mPlay = new PlayLevelTest();
    /**
     * Both are set by open and refer to the level opened last.
     */
    private XmlSceneController mCtl;
    private SpaceCat mCat;

    /** Opens level (position) of world 1, closes its first tutorial, then stops the timer. */
    private void open(int position) throws Exception {
        mPlay.mHost = GameHost.startGame();
        SpaceCatActivity activity = (SpaceCatActivity) mPlay.mHost.activity;
        // The level is opened straight from the activity, skipping the menu; position is the index
        // within world 1, so 0 is level 1.
        activity.openLevel(GameWorld.getWorldList(activity).get(0).getLevel(position));
        // waitForLevel and settle wait, each with a bound, for the scene and then for the first
        // tutorial to close, so the controller and cat exist before they are taken.
        mPlay.waitForLevel();
        mPlay.settle();
        mCtl = mPlay.ctl();
        mCat = mPlay.cat();
        // SceneController's private stopTimer is called after settle, so from here frames advance
        // only through step and each test can count updates exactly.
        Method stop = com.quabefen.spacecat.SceneController.class.getDeclaredMethod("stopTimer");
        stop.setAccessible(true);
        stop.invoke(mCtl);
        // Removes every GameEvent from the level's tutorial status (mShowTutorial), so no tutorial
        // remains to be shown during the steps below.
        TutorialStatus tutorials = (TutorialStatus) GameHost.field(mCtl, "mShowTutorial");
        for (GameEvent event : GameEvent.values()) {
            tutorials.remove(event);
        }
    }

    /**
     * Runs exactly frames updates of UPDATE_TIMESTAMP each, then one FRAME_MS slice of the host so
     * queued UI work such as dialogs catches up; step(4) is four updates and one slice.
     */
    private void step(int frames) {
        for (int i = 0; i < frames; i++) {
            mCtl.onUpdate(XmlSceneController.UPDATE_TIMESTAMP);
        }
        mPlay.mHost.run(GameHost.FRAME_MS);
    }

    private float fuelUnits() {
        return (Float) GameHost.field(mCat, "mCurrentFuel");
    }

    private float lifeUnits() {
        return (Float) GameHost.field(mCat, "mLife");
    }

    /** Puts the cat at rest at (x, y), in the air, with the given fuel. */
    private void placeCat(float x, float y, float fuel) {
        // translate is relative, so the cat moves by the difference from where it is: from (0, 70)
        // to (150, 200) it moves by (150, 130, 0). Speeds are zeroed and both landed flags cleared
        // so the cat counts as airborne again.
        SimpleVector at = mCat.getTranslation(new SimpleVector());
        mCat.translate(new SimpleVector(x - at.x, y - at.y, 0));
        GameHost.setField(mCat, "speedX", 0f);
        GameHost.setField(mCat, "speedY", 0f);
        GameHost.setField(mCat, "mLanded", false);
        GameHost.setField(mCat, "mLandedOnPad", false);
        GameHost.setField(mCat, "mCurrentFuel", fuel);
    }

    private boolean landed() {
        return (Boolean) GameHost.field(mCat, "mLanded");
    }

    private int stars() throws Exception {
        // Calls the private calculateStars on the current state without finishing the level.
        Method m = XmlSceneController.class.getDeclaredMethod("calculateStars");
        m.setAccessible(true);
        return (Integer) m.invoke(mCtl);
    }

    @Test
    public void starsFromBonusesPillsOncePerTierStarsOnlyRiseAndNextLevelUnlocks() throws Exception {
        open(0);
        // Life 20 of 20 and fuel 49950 of 50000: 1000 + 999 points, below 2000.
        GameHost.setField(mCat, "mCurrentFuel", 49950f);
        assertEquals(1, stars());
        // A full tank reaches 2000 exactly, the two-star line; two captured mice lift the total to
        // three stars, and life 9 of 20 takes it back below the three-star line.
        GameHost.setField(mCat, "mCurrentFuel", 50000f);
        assertEquals(2, stars());
        GameHost.setField(mCtl, "mMiceCaptured", 2);
        assertEquals(3, stars());
        GameHost.setField(mCat, "mLife", 9f);
        assertEquals(2, stars());

        Level level = (Level) GameHost.field(mCtl, "mLevel");
        GameWorld world = GameWorld.getWorldList(mPlay.mHost.activity).get(0);
        int coins = PillTreeTools.loadPillCoins(mPlay.mHost.activity);
        // Each row holds stars earned, pills expected this time and stars saved afterwards: one
        // star gives 10, three stars later give the remaining 40 of 50, a tier already rewarded
        // gives 0, and a lower finish keeps the saved 3.
        int[][] finishes = {{1, 10, 1}, {1, 0, 1}, {3, 40, 3}, {2, 0, 3}};
        for (int[] f : finishes) {
            // The same Level object finishes each time, while the saved stars are read from a
            // freshly loaded world list, so the check sees what was persisted.
            level.onLevelFinished(mPlay.mHost.activity, f[0], mCtl);
            coins += f[1];
            assertEquals(f[1], level.getPillsToGiveThisTime());
            assertEquals(coins, PillTreeTools.loadPillCoins(mPlay.mHost.activity));
            assertEquals(f[2], GameWorld.getWorldList(mPlay.mHost.activity).get(0).getLevel(0).getNumStars());
        }
        // Finishing level 1 unlocks level 2 (index 1) but not level 3.
        assertFalse(GameWorld.getWorldList(mPlay.mHost.activity).get(0).getLevel(1).isLocked());
        assertTrue(world.getLevel(2).isLocked());
    }

    @Test
    public void impactDamageAboveLimitLaserFanFixedMedkitHealsAirstreamPushesSliderCarries() throws Exception {
        open(0);
        // A minimal object named wall; the ObjectType passed alongside it picks the rule applied.
        CompositeObject3D item = new CompositeObject3D(new Object3D(0), 10, 10, "wall", null);
        // Resting on its pad, the cat is in contact; a new hit comes from the air.
        GameHost.setField(mCat, "mAdjustingCollisions", false);
        GameHost.setField(mCat, "mWasCollisioning", false);
        // A vertical speed of 1.4 does no damage, while 3 takes life from 20 to 17.
        GameHost.setField(mCat, "speedY", 1.4f);
        mCat.onCollisionWithObject(ObjectType.WALL, item);
        assertEquals(20f, lifeUnits(), 0f);
        // mIsCollisioning is cleared before each call and mWasCollisioning set as needed, so each
        // call is seen as a new hit or as continued contact.
        GameHost.setField(mCat, "mIsCollisioning", false);
        GameHost.setField(mCat, "speedY", 3f);
        mCat.onCollisionWithObject(ObjectType.WALL, item);
        assertEquals(17f, lifeUnits(), 1e-4f);
        // Still in contact: no second impact.
        GameHost.setField(mCat, "mIsCollisioning", false);
        GameHost.setField(mCat, "mWasCollisioning", true);
        mCat.onCollisionWithObject(ObjectType.WALL, item);
        assertEquals(17f, lifeUnits(), 1e-4f);

        // A laser takes 2 life at speed 0 and a fan 1 at speed 5, amounts unlike the wall's speed
        // rule; a medkit then restores life to the full 20.
        GameHost.setField(mCat, "speedY", 0f);
        GameHost.setField(mCat, "mWasCollisioning", false);
        mCat.onCollisionWithObject(ObjectType.LASER, item);
        assertEquals(15f, lifeUnits(), 1e-4f);
        GameHost.setField(mCat, "speedY", 5f);
        mCat.onCollisionWithObject(ObjectType.FAN, item);
        assertEquals(14f, lifeUnits(), 1e-4f);
        mCat.onCollisionWithObject(ObjectType.MEDKIT, item);
        assertEquals(20f, lifeUnits(), 0f);

        // An airstream pulls the speed 1% of the way to its own and sets the tilt correction; a
        // slider gives the cat its speed (undoing the absorption applied after the hit).
        CompositeObject3D air = new CompositeObject3D(new Object3D(0), 10, 10, null, null);
        AirStreamBehavior stream = new AirStreamBehavior(air, mCtl, "air", AirStreamBehavior.AirStreamType.LEFT,
                AirStreamBehavior.AirStreamSpeed.FAST, mPlay.mHost.activity);
        air.setBehavior(stream);
        // A LEFT stream leaves speedY at 1 and sets the tilt correction mTargetAngleModifier to
        // 24.
        GameHost.setField(mCat, "speedY", 1f);
        mCat.onCollisionWithObject(ObjectType.AIRSTREAM, air);
        assertEquals(1f, (Float) GameHost.field(mCat, "speedY"), 0f);
        assertEquals(24f, (Float) GameHost.field(mCat, "mTargetAngleModifier"), 0f);
        air.setBehavior(new AirStreamBehavior(air, mCtl, "air", AirStreamBehavior.AirStreamType.DOWN,
                AirStreamBehavior.AirStreamSpeed.FAST, mPlay.mHost.activity));
        mCat.onCollisionWithObject(ObjectType.AIRSTREAM, air);
        // A DOWN FAST stream gives 1 - 0.09 = 0.91; under the 1% rule, 1 + (s - 1) * 0.01 = 0.91
        // puts the stream's own vertical speed s at -8.
        assertEquals(1f - 9f * 0.01f, (Float) GameHost.field(mCat, "speedY"), 1e-6f);
        CompositeObject3D platform = new CompositeObject3D(new Object3D(0), 10, 10, null, null);
        SlidingBehavior slider = new SlidingBehavior(platform, mCtl, "slider", SlidingBehavior.SlidingSpeed.Fast);
        platform.setBehavior(slider);
        // One slider update runs before the collision, so the slider's speed is set when the cat
        // reads it; the expected value is 0.15 / 0.3, that is 0.5.
        slider.onUpdate(XmlSceneController.UPDATE_TIMESTAMP);
        mCat.onCollisionWithObject(ObjectType.SLIDER, platform);
        assertEquals(0.15f / 0.3f, (Float) GameHost.field(mCat, "speedY"), 1e-5f);
    }

    @Test
    public void fuelBurnsRefillsOnPadAndLandingOffPadDryLoses() throws Exception {
        open(0);
        // The engine is pressed through the on-screen controls manager taken from the input
        // controller rather than by key events, so the next update sees it without the timer.
        GameInputController input = (GameInputController) GameHost.field(mCtl, "mInputController");
        ScreenControlsManager controls = (ScreenControlsManager) GameHost.field(input, "mScreenControlsManager");
        // In the air, it burns 50 a step while the engine works.
        placeCat(150, 200, 50000f);
        controls.setPressingEngine(true);
        // Four updates at 50 each burn 200, leaving 49800.
        step(4);
        controls.setPressingEngine(false);
        assertEquals(50000f - 200f, fuelUnits(), 0f);

        // On the floor, off the pads, with fuel: it lands and stays.
        placeCat(150, 340, 1000f);
        // From y 340 the cat reaches the floor within 120 updates; landing off a pad keeps all
        // 1000 fuel and leaves mLandedOnPad false.
        step(120);
        assertTrue(landed());
        assertEquals(1000f, fuelUnits(), 0f);
        assertFalse((Boolean) GameHost.field(mCat, "mLandedOnPad"));

        // On the landing pad with an empty tank: refuels 500 a step up to full.
        placeCat(0, 70, 0f);
        // Over the landing pad with an empty tank, updates run one at a time, at most 400, until
        // refuelling starts, so fuel holds the first refilled amount.
        for (int i = 0; i < 400 && fuelUnits() == 0f; i++) {
            mCtl.onUpdate(XmlSceneController.UPDATE_TIMESTAMP);
        }
        float fuel = fuelUnits();
        assertTrue(fuel > 0);
        // Two more updates add 500 each, 1000 in all, capped at 50000 by Math.min; after 100 more
        // the tank is full and no game over has shown.
        step(2);
        assertEquals(Math.min(50000f, fuel + 1000f), fuelUnits(), 0f);
        step(100);
        assertEquals(50000f, fuelUnits(), 0f);
        assertFalse(mPlay.dialog() instanceof GameOverDialog);

        // On the floor with an empty tank (the last burn went below zero): lost.
        placeCat(150, 340, -25f);
        // 250 steps give the cat time to fall and land; the game over comes while life is still
        // above 0, so the loss is from fuel, not damage.
        step(250);
        assertTrue(mPlay.dialog() instanceof GameOverDialog);
        assertTrue(mCtl.getLife() > 0);
    }

    @Test
    public void mouseCaughtOnceAndGoalPadWinsOnlyWhenLandedOnIt() throws Exception {
        open(2); // a mouse at (-210, -66), the goal pad at (-510, 61)
        SimpleVector mouse = new SimpleVector(-210, -66, 0);
        // The first spherical check at the mouse's position catches it and returns true; the
        // second returns false, so the count stays 1.
        assertTrue(mCtl.checkForCollisionSpherical(mouse, SpaceCat.CAT_SPHERICAL_RADIUS, null));
        assertFalse(mCtl.checkForCollisionSpherical(mouse, SpaceCat.CAT_SPHERICAL_RADIUS, null));
        assertEquals(1, mCtl.getCapturedMice());
        // A 100 ms run lets the UI switch the first mouse icon to the trapped drawable.
        mPlay.mHost.run(100);
        ImageView icon = mPlay.mHost.activity.findViewById(R.id.on_screen_mice1);
        assertEquals(R.drawable.menu_mouse_trapped, shadowOf(icon.getDrawable()).getCreatedFromResId());

        Level level = (Level) GameHost.field(mCtl, "mLevel");
        // On the edge of the goal pad (45 off its centre): landed, but no win.
        placeCat(-510 + 45, 10, 50000f);
        // 80 updates let the cat land from y 10; getNumStars stays at -1, its value before any win
        // of this level.
        step(80);
        assertTrue(landed());
        assertEquals(-1, level.getNumStars());
        // On its centre: won.
        placeCat(-510, 10, 50000f);
        step(80);
        assertTrue(level.getNumStars() > 0);
    }
}
