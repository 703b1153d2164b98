/*
 * Resolves the player's cat and spaceship choices, stored as positions in Settings, into jPCT
 * textures, SpaceshipInfo models and item names, and checks whether a named item is installed
 * through PillTreeTools. Names are built by appending position plus one to a prefix: "cat_texture"
 * for cats, the model name for spaceships. Model positions index SpaceshipInfo.getSpaceships()
 * directly, so a position outside that list throws IndexOutOfBoundsException.
 */
package com.quabefen.spacecat.game;

import android.app.Activity;
import android.content.Context;

import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.data.SpaceshipInfo;
import com.threed.jpct.Texture;

import java.util.ArrayList;

public class CustomizationUtils {

	public static final int NUM_CAT_TEXTURES = 13;
	/**
	 * Written by getCurrentUfoTextureName with the spaceship it last looked up.
	 */
	private static SpaceshipInfo ufo;

	public static Texture getCatTexture(Activity context) {
		Settings settings = new Settings(context);
		int texturePos = settings.getCatTexturePos();
		return getCatTexture(context, texturePos);
	}

	/**
	 * Looks up the R.raw field named after the position by reflection; position 2 resolves
	 * cat_texture3. If the lookup fails for any reason, the texture falls back to cat_texture1
	 * instead of throwing.
	 */
	public static Texture getCatTexture(Context context, int texturePos) {
		int textureResId = R.raw.cat_texture1;
		try {
			textureResId = R.raw.class.getField(
					"cat_texture" + (texturePos + 1)).getInt(null);
		} catch (Exception e) {
		}

		return new Texture(context.getResources().openRawResource(textureResId));
	}

	public static Texture getSpaceShipTexture(Activity context) {
		Settings settings = new Settings(context);
		int spaceshipPos = settings.getSpaceshipModelPos();
		int texturePos = settings.getSpaceshipTexturePos();

		ArrayList<SpaceshipInfo> spaceships = SpaceshipInfo.getSpaceships();
		return spaceships.get(spaceshipPos).getSpaceShipTexture(context,
				texturePos);
	}

	public static SpaceshipInfo getSpaceShipModel(Activity context) {
		Settings settings = new Settings(context);
		int modelPos = settings.getSpaceshipModelPos();

		return SpaceshipInfo.getSpaceships().get(modelPos);
	}

	public static String getCurrentCatTextureName(Activity context) {
		Settings settings = new Settings(context);
		int pos = settings.getCatTexturePos();
		return getCatTextureName(pos);
	}

	public static String getCurrentUfoTextureName(Activity context) {
		Settings settings = new Settings(context);
		ufo = SpaceshipInfo.getSpaceships().get(
				settings.getSpaceshipModelPos());
		// Texture positions are zero-based, so model "ufo" with texture position 0 yields "ufo1".
		return ufo.getModelName() + (settings.getSpaceshipTexturePos() + 1);
	}

	public static boolean isCatTextureItemInstalled(Context context,
			int catTexturePos) {
		return PillTreeTools.isItemInstalled(context,
				getCatTextureName(catTexturePos));
	}

	public static boolean isSpaceshipInstalled(Context context, int modelPos,
			int texturePos) {
		ArrayList<SpaceshipInfo> spaceships = SpaceshipInfo.getSpaceships();
		// Builds the same model-name-plus-number item name as getCurrentUfoTextureName, but from
		// the given positions rather than Settings.
		String name = spaceships.get(modelPos).getModelName()
				+ (texturePos + 1);
		return PillTreeTools.isItemInstalled(context, name);
	}

	/**
	 * Same name pattern that getCatTexture resolves as a raw resource, so item names and texture
	 * files line up.
	 */
	public static String getCatTextureName(int catTexturePos) {
		return "cat_texture" + (catTexturePos + 1);
	}
}
