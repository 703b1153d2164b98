package com.quabefen.spacecat.dialogs;

import android.view.View;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class GameOverDialog extends InGameDialog {
	
	public GameOverDialog(SpaceCatActivity activity, InGameDialogListener controller) {
		super(activity, controller, R.layout.game_over_dialog);
	}

	@Override
	protected int[] getOptionViewIds() {
		return new int[] { R.id.mnu_game_over_retry, R.id.mnu_game_over_exit };
	}
	
	@Override
	protected void prepareDialog(View rootView) {
		rootView.findViewById(R.id.mnu_game_over_close).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mnu_game_over_retry:
			mController.onOptionSelected(RETRY);
			// Calls super.dismiss() to bypass the override, so retry does not also report MENU.
			super.dismiss();
			break;
		case R.id.mnu_game_over_exit:
		case R.id.mnu_game_over_close:
			dismiss();
		}
	}
	
	@Override
	public void dismiss() {
		// Every dismissal except retry reports MENU before closing.
		mController.onOptionSelected(MENU);
		super.dismiss();
	}
}
