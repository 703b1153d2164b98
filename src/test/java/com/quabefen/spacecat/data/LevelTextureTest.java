/*
 * Builds the level tile textures of world 1 from saved star counts and inspects their bitmaps
 * pixel by pixel. Level 0 is saved with 2 stars and level 24 with 3, while level 1 has nothing
 * saved and is drawn locked. The bitmaps come from each texture's private mImage field and are
 * compared by counting the pixels of one exact colour. Native graphics mode makes Robolectric draw
 * real pixels into them.
 */
package com.quabefen.spacecat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.quabefen.spacecat.host.GameHost;
import com.threed.jpct.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The level tiles of the menu: the number (the bonus overlay from level 25 on) and the stars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LevelTextureTest {

    @Test
    public void tilesShowTheirNumberOrTheBonusAndTheirStars() {
        Context context = RuntimeEnvironment.getApplication();
        // The star counts are written before getWorldList reads the levels, so the tiles below are
        // drawn from them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_world_level00_level_00", 2).putInt("pref_world_level00_level_24", 3).commit();
        GameWorld world = GameWorld.getWorldList(context).get(0);

        Bitmap first = image(world.getLevel(0).getTexture(context));
        Bitmap locked = image(world.getLevel(1).getTexture(context));
        Bitmap bonus = image(world.getLevel(24).getTexture(context));

        // The numbered tiles, locked level 1 included, have more than 50 white pixels; the bonus
        // tile at index 24 (level 25) has none, and its colour at (64, 40) must cover over 1000
        // pixels.
        assertTrue(count(first, Color.WHITE) > 50);
        assertTrue(count(locked, Color.WHITE) > 50);
        assertEquals(0, count(bonus, Color.WHITE));
        assertTrue(count(bonus, bonus.getPixel(64, 40)) > 1000);

        // The colour at (10, 118) on the two-star tile is taken as the star colour: it must appear
        // on that tile, more often on the three-star bonus tile, and never on locked level 1.
        int twoStars = count(first, first.getPixel(10, 118));
        assertTrue(twoStars > 0 && twoStars < count(bonus, first.getPixel(10, 118)));
        assertEquals(0, count(locked, first.getPixel(10, 118)));
    }

    private static Bitmap image(Texture texture) {
        return (Bitmap) GameHost.field(texture, "mImage");
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Exact ARGB equality, so edge pixels of any other shade are not counted.
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
