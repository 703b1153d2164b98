/*
 * Asks the player to choose between arcade and realistic controls, using the shared two-option
 * layout. Picking an option reports CONTROL_ARCADE or CONTROL_REALISTIC to the controller and then
 * dismisses the dialog. The close view dismisses it without reporting any choice.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class ControlSelectionDialog extends InGameDialog {

	public ControlSelectionDialog(SpaceCatActivity activity,
			InGameDialogListener controller) {
		super(activity, controller, R.layout.text_with_2_options_dialog);
	}
	
	@Override
	protected int[] getOptionViewIds() {
		return new int[] { R.id.mnu_option1, R.id.mnu_option2 };
	}

	@Override
	protected void prepareDialog(View rootView) {
		ImageView iv = (ImageView) rootView.findViewById(R.id.dialog_icon);
		iv.setImageResource(R.drawable.menu_control);
		((TextView) rootView.findViewById(R.id.mnu_option1)).setText(R.string.menu_control_arcade);
		((TextView) rootView.findViewById(R.id.mnu_option2)).setText(R.string.menu_control_realistic);
		((TextView) rootView.findViewById(R.id.dialog_description_text)).setText(R.string.menu_control_select);
		rootView.findViewById(R.id.mnu_pause_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mnu_pause_close:
			dismiss();
			break;
		case R.id.mnu_option1:
			// The choice is reported before dismiss(), so the controller already knows it when the
			// dialog starts closing.
			mController.onOptionSelected(CONTROL_ARCADE);
			dismiss();
			break;
		case R.id.mnu_option2:
			mController.onOptionSelected(CONTROL_REALISTIC);
			dismiss();
			break;
		}
	}
}
