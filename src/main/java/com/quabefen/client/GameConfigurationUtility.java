/*
 * Holds the item database version and the section-type numbers, builds the SQL inserts that
 * preload the item catalogue, and turns a section number into a display label. The section numbers
 * double as list positions of the sections in PillTreeItemsAdapter, which creates NUM_SECTIONS of
 * them.
 */
package com.quabefen.client;

import android.content.Context;

import com.quabefen.client.sql.ItemsContentProvider;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.data.SpaceshipInfo;

import java.util.List;

public class GameConfigurationUtility {

	// Database Configuration
	public static final int DATABASE_VERSION = 4;
	
	// Item Configuration data - Section types
	public static final int TYPE_CAT_SKINS = 0;
	/**
	 * Spaceship sections follow the order of SpaceshipInfo.getSpaceships(): the ship at index i is
	 * stored under section i + 1 in createPreloadItems.
	 */
	public static final int TYPE_SPACESHIP_BASE = 1;
	public static final int TYPE_SPACESHIP_ROCKET = 2;
	public static final int TYPE_SPACESHIP_HELIX = 3;
	public static final int TYPE_SPACESHIP_BOX = 4;
	public static final int TYPE_SPACESHIP_SANDBOX = 5;
	public static final int TYPE_SPACESHIP_COLANDER = 6;
	private static final int TYPE_SPACESHIP_OVOID = 7;
	
	// Total number of sections - Section types must match values above
	public static final int NUM_SECTIONS = 8;

	/**
	 * Used for the default installation
	 * @return the insert statements for the cat skins and spaceship textures
	 */
	public static String[] createPreloadItems() {
		// The array holds the 13 cat skins plus every texture of every spaceship. For example, two
		// ships with 3 and 2 textures give 13 + 5 = 18 statements.
		final int NUM_CAT_SKINS = 13;
		int totalCount = 0;
		List<SpaceshipInfo> spaceshipList = SpaceshipInfo.getSpaceships();
		for (int i = 0; i < spaceshipList.size(); ++i) {
			totalCount += spaceshipList.get(i).numTextures();
		}
		String[] res = new String[totalCount + NUM_CAT_SKINS];

		int count = 0;
		for (int i = 0; i < NUM_CAT_SKINS; i++) {
			// Skins are named cat_texture1 to cat_texture13 with price 300. Only the first gets 1
			// as the last argument; the others get 0.
			res[count + i] = ItemsContentProvider.Item.createInsert("cat_texture" + (i+1), "", 300, TYPE_CAT_SKINS, i == 0 ? 1 : 0);
		}
		count += NUM_CAT_SKINS;
		for (int vessel = 0; vessel < spaceshipList.size(); ++vessel) {
			SpaceshipInfo info = spaceshipList.get(vessel);
			for (int texture = 0; texture < info.numTextures(); ++texture) {
				// Each texture is named by model name plus a 1-based number and uses the ship's
				// price. Only the first texture of the first ship gets 1 as the last argument.
				res[count] = ItemsContentProvider.Item.createInsert(info.getModelName() + (texture + 1), "", info.getPrice() , vessel + 1, (vessel==0 && texture == 0) ? 1 : 0);
				++count;
			}
		}
		return res;
	}

	public static CharSequence getSectionLabel(Context context, int position) {
		String label = null;
		switch (position) {
		case TYPE_SPACESHIP_BASE:
			label = context.getString(R.string.iab_category_vessel);
			break;
		case TYPE_SPACESHIP_COLANDER:
			label = context.getString(R.string.iab_category_colander);
			break;
		case TYPE_SPACESHIP_BOX:
			label = context.getString(R.string.iab_category_box);
			break;
		case TYPE_SPACESHIP_ROCKET:
			label = context.getString(R.string.iab_category_rocket);
			break;
		case TYPE_SPACESHIP_HELIX:
			label = context.getString(R.string.iab_category_helix);
			break;
		case TYPE_SPACESHIP_SANDBOX:
			label = context.getString(R.string.iab_category_sand);
			break;
		case TYPE_SPACESHIP_OVOID:
			label = context.getString(R.string.iab_category_ovoid);
			break;
		case TYPE_CAT_SKINS:
			label = context.getString(R.string.iab_category_cats);
			break;
		default:
			// Any number without a case gets an unlocalized "Category N" label instead of null.
			label = "Category " + position;
			break;
		}
		return label;
	}
}
