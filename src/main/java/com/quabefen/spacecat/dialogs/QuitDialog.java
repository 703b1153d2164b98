/*
 * Shows a quit confirmation dialog with an exit icon, a message and two text options, back and
 * confirm, plus a separate close button. prepareDialog fills the shared two-option layout and
 * wires the close button, and onClick maps each of the three views to its action.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class QuitDialog extends InGameDialog {

	public QuitDialog(SpaceCatActivity activity,
			InGameDialogListener controller) {
		super(activity, controller, R.layout.text_with_2_options_dialog);
	}

	@Override
	protected int[] getOptionViewIds() {
		// Option1 is set up as the back option and option2 as the confirm option in prepareDialog,
		// so this order matches the texts shown.
		return new int[] {R.id.mnu_option1, R.id.mnu_option2 };
	}

	@Override
	protected void prepareDialog(View content) {

		ImageView iv = (ImageView) content.findViewById(R.id.dialog_icon);
		iv.setImageResource(R.drawable.menu_exit);
		TextView tv1 = (TextView) content.findViewById(R.id.mnu_option1);
		tv1.setText(R.string.quit_back);
		TextView tv2 = (TextView) content.findViewById(R.id.mnu_option2);
		tv2.setText(R.string.quit_confirm);
		TextView descriptionTv = (TextView) content
				.findViewById(R.id.dialog_description_text);
		descriptionTv.setText(R.string.quit_message);
		// The close button is not among the option ids, so it gets its click listener here;
		// onClick only dismisses for it.
		content.findViewById(R.id.mnu_pause_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mnu_pause_close:
			dismiss();
			break;
		case R.id.mnu_option1:
			dismiss();
			break;
		case R.id.mnu_option2:
			dismiss();
			// Dismisses before passing EXIT to the controller. The close button and the back
			// option only dismiss.
			mController.onOptionSelected(EXIT);
			break;
		}
	}
}
