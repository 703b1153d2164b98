/*
 * Shows a spaceship's four difficulty ratings, for fuel, life, sensibility and engine, as point
 * images, and dismisses on any click it receives. The constructor stores the SpaceshipInfo that
 * prepareDialog later reads, so it must be non-null by the time the dialog is prepared.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.Difficulty;
import com.quabefen.spacecat.data.SpaceshipInfo;
import com.quabefen.spacecat.menu.MainMenuSceneController;

public class SpaceShipInfoDialog extends InGameDialog {

	private SpaceshipInfo mInfo;

	public SpaceShipInfoDialog(SpaceCatActivity activity,
			MainMenuSceneController controller, SpaceshipInfo info) {
		super(activity, controller, R.layout.spaceship_info_dialog);
		mInfo = info;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	protected void prepareDialog(View content) {
		assignValue(content, mInfo.getFuelDifficulty(), R.id.line_1);
		assignValue(content, mInfo.getLifeDifficulty(), R.id.line_2);
		assignValue(content, mInfo.getSensibilityDifficulty(), R.id.line_3);
		assignValue(content, mInfo.getEngineDifficulty(), R.id.line_4);

		content.findViewById(R.id.mnu_close).setOnClickListener(this);
	}

	/**
	 * Maps a difficulty to its image: HARD gets point_1, MEDIUM point_2, EASY point_3. Any other
	 * value leaves the image unchanged, and a null difficulty makes the switch throw
	 * NullPointerException.
	 */
	private void assignValue(View content, Difficulty difficulty, int imageId) {
		ImageView imageView = (ImageView) content.findViewById(imageId);
		switch (difficulty) {
		case HARD:
			imageView.setImageResource(R.drawable.menu_sphelp_point_1);
			break;
		case MEDIUM:
			imageView.setImageResource(R.drawable.menu_sphelp_point_2);
			break;
		case EASY:
			imageView.setImageResource(R.drawable.menu_sphelp_point_3);
			break;
		}
	}

	@Override
	protected int[] getOptionViewIds() {
		// No option views, so the close button wired in prepareDialog is the only clickable
		// control.
		return new int[0];
	}
}
