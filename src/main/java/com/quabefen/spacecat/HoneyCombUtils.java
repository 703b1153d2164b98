/*
 * Wraps API 11 View calls: dimming system bars to low profile, and doubling a view's scale with
 * bottom padding.
 */
package com.quabefen.spacecat;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(11)
public class HoneyCombUtils {

	@TargetApi(11)
	public static void hideSystemUi(View view) {
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@TargetApi(11)
	public static void scaleView(View view) {
		view.setScaleX(2.f);
		view.setScaleY(2.f);
		view.setPadding(0, 0, 0, 15);
	}
}
