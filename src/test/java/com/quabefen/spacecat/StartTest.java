/*
 * Boots the game and checks the main menu it reaches: no splash view, no visible pill coins
 * indicator, a MainMenuSceneController with its update timer set, and a highlighted row that moves
 * with the D-pad. The highlight is read from the host's text dump of the scene, one line per
 * object, by the transparency helper.
 */
package com.quabefen.spacecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quabefen.spacecat.host.GameHost;
import com.quabefen.spacecat.menu.MainMenuSceneController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game starts from its launcher activity to the main menu, and the D-pad moves its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {

    @Test
    public void startsToTheMainMenuAndMovesItsRowsWithTheDpad() {
        GameHost host = GameHost.startGame();

        assertNull(host.activity.findViewById(R.id.splash));
        View banner = host.activity.findViewById(R.id.pillcoins_indicator);
        assertTrue(banner == null || banner.getVisibility() != View.VISIBLE);
        assertTrue(host.sceneController() instanceof MainMenuSceneController);
        assertNotNull("update timer", GameHost.field(host.sceneController(), "mTimer"));
        // The first row starts highlighted (7); two downs move the highlight to the third row,
        // mn_1_3, and the first row returns to 10.
        assertEquals(7, transparency(host, "mn_1_1"));

        host.sendAll("DPAD_DOWN", "DPAD_DOWN");

        assertEquals(10, transparency(host, "mn_1_1"));
        assertEquals(7, transparency(host, "mn_1_3"));
    }

    /** The transparency of a menu object: 7 marks the highlighted row, 10 the others. */
    private static int transparency(GameHost host, String name) {
        // Matches a whole line that starts with the object name and a space and ends in
        // transparency=<integer>, so a line such as mn_1_1 ... transparency=7 gives 7; when no
        // line matches, the assert fails with the name as its message.
        Matcher m = Pattern.compile("(?m)^" + name + " .* transparency=(-?\\d+)$").matcher(host.sceneText());
        assertTrue(name, m.find());
        return Integer.parseInt(m.group(1));
    }
}
