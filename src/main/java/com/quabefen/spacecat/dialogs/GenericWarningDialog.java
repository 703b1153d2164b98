/*
 * Shows a two-option warning built from resource ids that the caller supplies: an image, a message
 * and two option labels. The first option reports 0 and the second reports 1 to the controller.
 * The close view dismisses the dialog without reporting anything.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class GenericWarningDialog extends InGameDialog {

	private int mImageResId;
	private int mOption2StringResId;
	private int mOption1StringResId;
	private int mTextResId;

	public GenericWarningDialog(SpaceCatActivity activity, 
			InGameDialogListener controller, int imageResId, 
			int textResId, int positiveOptionResId, 
			int negativeOptionResId) {
		super(activity, controller, R.layout.text_with_2_options_dialog);
		mImageResId = imageResId;
		// The positive label goes on option 1, which reports 0, and the negative label goes on
		// option 2, which reports 1.
		mOption1StringResId = positiveOptionResId;
		mOption2StringResId = negativeOptionResId;
		mTextResId = textResId;
	}
	
	@Override
	protected int[] getOptionViewIds() {
		return new int[] { R.id.mnu_option1, R.id.mnu_option2 };
	}

	@Override
	protected void prepareDialog(View rootView) {
		ImageView iv = (ImageView) rootView.findViewById(R.id.dialog_icon);
		iv.setImageResource(mImageResId);
		TextView tv = (TextView) rootView.findViewById(R.id.mnu_option1);
		tv.setText(mOption1StringResId);
		tv = (TextView) rootView.findViewById(R.id.mnu_option2);
		tv.setText(mOption2StringResId);
		tv = (TextView) rootView.findViewById(R.id.dialog_description_text);
		tv.setText(mTextResId);
		rootView.findViewById(R.id.mnu_pause_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mnu_pause_close:
			dismiss();
			break;
		case R.id.mnu_option1:
			// The dialog is dismissed before the choice is reported, which is the reverse of
			// ControlSelectionDialog. The controller therefore hears the choice after dismissal
			// has begun.
			dismiss();
			mController.onOptionSelected(0);
			break;
		case R.id.mnu_option2:
			dismiss();
			mController.onOptionSelected(1);
			break;
		}
	}
	
	
}
