package com.quabefen.spacecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.greenthrottle.gcs.api.ControllerEvent.CommonCodes;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

    private GameHost mHost;

    private MyGreenTrottleService service() {
        return ((SpaceCatActivity) mHost.activity).getGreenThrottleService();
    }

    /** Presses and releases a controller button, as the controller sends it. */
    private void press(CommonCodes... codes) {
        for (CommonCodes code : codes) {
            service().sendButtonAction(ControllerPlayer.PLAYER_1, code, true);
            mHost.run(100);
            service().sendButtonAction(ControllerPlayer.PLAYER_1, code, false);
            mHost.run(300);
        }
    }


    private String text(int resId) {
        return mHost.activity.getString(resId);
    }

    @Test
    public void buttonsReachTheMenu() {
        mHost = GameHost.startGame();
        press(CommonCodes.DPAD_DOWN, CommonCodes.LEFT_ANALOG_AS_DPAD_DOWN, CommonCodes.X_BUTTON);
        MainMenuScene scene = (MainMenuScene) GameHost.field(mHost.sceneController(), "mScene");
        assertTrue(scene.isOnCustomizeScreen());
        press(CommonCodes.DPAD_RIGHT);
        assertEquals("cat_texture2", scene.getCurrentCatTextureName());
    }

    @Test
    public void buttonsReachTheOpenDialogBeforeTheMenu() {
        mHost = GameHost.startGame();
        press(CommonCodes.BACK_BUTTON);
        assertTrue(mHost.screenText().contains(text(R.string.quit_message)));
        press(CommonCodes.DPAD_DOWN);
        assertTrue(mHost.activity.findViewById(R.id.mnu_option2).isSelected());
        assertEquals(0, GameHost.field(mHost.sceneController(), "mMainSelectedItem"));
        press(CommonCodes.B_BUTTON);
        assertFalse(mHost.screenText().contains(text(R.string.quit_message)));
        press(CommonCodes.DPAD_DOWN);
        assertEquals(1, GameHost.field(mHost.sceneController(), "mMainSelectedItem"));
    }

    @Test
    public void buttonsReachTheGameAndADisconnectPausesIt() {
        SharedPreferences.Editor shown = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        for (GameEvent event : GameEvent.values()) {
            shown.putBoolean("pref_tutorial_" + event.name(), true);
        }
        shown.commit();
        mHost = GameHost.startGame();
        press(CommonCodes.X_BUTTON, CommonCodes.X_BUTTON, CommonCodes.X_BUTTON);
        long end = System.currentTimeMillis() + 20000;
        while (!(mHost.sceneController() instanceof XmlSceneController) && System.currentTimeMillis() < end) {
            mHost.run(100);
        }
        mHost.runUntilSceneShown(15000);
        XmlSceneController game = (XmlSceneController) mHost.sceneController();
        service().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.A_BUTTON, true);
        mHost.run(100);
        assertTrue(service().isEngineActive());
        service().sendButtonAction(ControllerPlayer.PLAYER_1, CommonCodes.A_BUTTON, false);
        mHost.run(100);
        assertFalse(service().isEngineActive());
        service().sendControllerAction(ControllerPlayer.PLAYER_1, false);
        mHost.run(500);
        assertEquals(text(R.string.controller_disconnected_message), ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) GameHost.field(game, "mGameIsPaused"));
    }

    @Test
    public void aDisconnectOnTheMenuShowsTheToast() {
        mHost = GameHost.startGame();
        service().sendControllerAction(ControllerPlayer.PLAYER_1, true);
        mHost.run(100);
        assertTrue(ShadowToast.getTextOfLatestToast() == null);
        service().sendControllerAction(ControllerPlayer.PLAYER_1, false);
        mHost.run(100);
        assertEquals(text(R.string.controller_disconnected_message), ShadowToast.getTextOfLatestToast());
    }
}
