/*
 * Shows a tutorial tip whose icon and text are chosen from a GameEvent and from whether the
 * activity reports a controller in use. setGameEvent must be called before prepareDialog runs,
 * because both resource lookups switch on mGameEvent and a null event would throw
 * NullPointerException. The close button and the text itself both dismiss the dialog.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.game.GameEvent;

public class TutorialDialog extends InGameDialog {

	private GameEvent mGameEvent;

	public TutorialDialog(SpaceCatActivity activity, InGameDialogListener controller) {
		super(activity, controller, R.layout.tutorial_dialog);
	}

	@Override
	protected int[] getOptionViewIds() {
		return new int[0];
	}

	@Override
	protected void prepareDialog(View content) {
		content.findViewById(R.id.mnu_tutorial_close).setOnClickListener(this);
		// The text is clickable too, so tapping the tip anywhere on its text dismisses it.
		content.findViewById(R.id.tutorial_text).setOnClickListener(this);
		ImageView icon = (ImageView) content.findViewById(R.id.tutorial_icon);
		icon.setImageResource(getImageResource());
		TextView description = (TextView) content.findViewById(R.id.tutorial_text);
		description.setText(mActivity.getString(getDescriptionString()));
	}

	/**
	 * Starts from the controller take-off image; LANDED_ON_PAD and any unlisted event swap it for
	 * the touch take-off image when no controller is in use. Example: LANDED_ON_PAD without a
	 * controller gives menu_tutorial_takeoff, with one it keeps menu_tutorial_takeoff_controller.
	 * LOW_MEMORY reuses the touch controls image.
	 */
	private int getImageResource() {
		int imageResId = R.drawable.menu_tutorial_takeoff_controller;

		switch (mGameEvent) {
		case LANDED_ON_PAD:
			if (!mActivity.isUsingController()) {
				imageResId = R.drawable.menu_tutorial_takeoff;
			}
			break;
		case GOAL_PAD_ON_SIGHT:
			imageResId = R.drawable.menu_tutorial_land;
			break;
		case CAT_HITS_OBJECT:
			imageResId = R.drawable.menu_tutorial_hits;
			break;
		case FUEL_LOW:
			imageResId = R.drawable.menu_tutorial_refuel;
			break;
		case MEDKIT_ON_SIGHT:
			imageResId = R.drawable.menu_tutorial_medkit;
			break;
		case CAT_MOVES:
			imageResId = mActivity.isUsingController() ? R.drawable.menu_tutorial_controller_controls
					: R.drawable.menu_tutorial_controls;
			break;
		case MOUSE_CAPTURED:
			imageResId = R.drawable.menu_tutorial_mouse;
			break;
		case LOW_MEMORY:
			imageResId = R.drawable.menu_tutorial_controls;
			break;
		case NAVIGATE_MENU:
			imageResId = R.drawable.menu_tutorial_controller_menu;
			break;
		default:
			if (!mActivity.isUsingController()) {
				imageResId = R.drawable.menu_tutorial_takeoff;
			}
		}
		return imageResId;
	}

	/**
	 * Each listed event has its own string, with LANDED_ON_PAD and CAT_MOVES choosing a controller
	 * variant; unlisted events, such as CAT_DEAD, fall back to the app name.
	 */
	private int getDescriptionString() {
		int descriptionResId;

		switch (mGameEvent) {
		case LANDED_ON_PAD:
			descriptionResId = mActivity.isUsingController() ? R.string.tutorial_takeoff_controller
					: R.string.tutorial_takeoff;
			break;
		case GOAL_PAD_ON_SIGHT:
			descriptionResId = R.string.tutorial_land;
			break;
		case CAT_HITS_OBJECT:
			descriptionResId = R.string.tutorial_hits;
			break;
		case FUEL_LOW:
			descriptionResId = R.string.tutorial_refuel;
			break;
		case MEDKIT_ON_SIGHT:
			descriptionResId = R.string.tutorial_medkit;
			break;
		case CAT_MOVES:
			descriptionResId = mActivity.isUsingController() ? R.string.tutorial_move_controller : R.string.tutorial_move;
			break;
		case MOUSE_CAPTURED:
			descriptionResId = R.string.tutorial_mouse;
			break;
		case LOW_MEMORY:
			descriptionResId = R.string.low_memory;
			break;
		case NAVIGATE_MENU:
			descriptionResId = R.string.tutorial_navigate_menu;
			break;
		default:
			descriptionResId = R.string.app_name;
		}
		return descriptionResId;
	}

	@Override
	public void onClick(View view) {
		dismiss();
	}

	/**
	 * Empty body, so an OK press takes no action here; closing goes through onClick.
	 */
	@Override
	public void onOkPressed() {
	}

	public void setGameEvent(GameEvent gameEvent) {
		mGameEvent = gameEvent;
	}
}
