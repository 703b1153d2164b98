/*
 * Checks that RandomFactUtil hands out tips without repeats: over as many calls as there are
 * distinct tip texts it returns each text once, and the call after a full round still returns a
 * known tip.
 */
package com.quabefen.spacecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RandomFactUtilTest {

    /** The text of every tip resource, tip_01 to tip_34. */
    public static Set<String> tips(Context context) {
        Set<String> tips = new HashSet<>();
        // Walks resource ids from tip_01 to tip_34, relying on the generated ids of these strings
        // being consecutive; the set drops equal texts, so its size can be below 34.
        for (int id = R.string.tip_01; id <= R.string.tip_34; id++) {
            tips.add(context.getString(id));
        }
        return tips;
    }

    @Test
    public void noTipRepeatsUntilAllWereShown() {
        Context context = RuntimeEnvironment.getApplication();
        Set<String> all = tips(context);
        RandomFactUtil util = new RandomFactUtil(context);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            // add returns false on a text already seen, so any repeat within one full round fails
            // here.
            assertTrue(shown.add(util.getNonRepeatingRandomFact()));
        }
        assertEquals(all, shown);
        assertTrue(all.contains(util.getNonRepeatingRandomFact()));
    }
}
