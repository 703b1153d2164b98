package com.quabefen.spacecat.game.utils;

import android.app.Activity;

/**
 * Kept apart from its caller because Display.getRotation exists only from API level 8.
 */
public class OrientationTools {

	/**
	 * @return one of the Surface.ROTATION_* values of the default display.
	 */
	public static int getRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}
}
