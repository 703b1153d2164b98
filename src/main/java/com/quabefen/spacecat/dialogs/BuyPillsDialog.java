/*
 * Shows a pill-shop dialog on the tutorial layout with a fixed image and message. The close views
 * dismiss it. Each of the three pill views starts a purchase of its product id through the
 * activity, passing the controller along, and then dismisses the dialog.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.menu.MainMenuSceneController;

public class BuyPillsDialog extends InGameDialog {

	public BuyPillsDialog(SpaceCatActivity activity, MainMenuSceneController controller) {
		super(activity, controller, R.layout.tutorial_dialog);
	}

	@Override
	protected int[] getOptionViewIds() {
		// An empty array, so no option views are given to the base class.
		return new int[] {};
	}

	@Override
	protected void prepareDialog(View rootView) {
		ImageView iv = (ImageView) rootView.findViewById(R.id.tutorial_icon);
		iv.setImageResource(R.drawable.menu_buythecat);
		
		TextView tv = (TextView) rootView.findViewById(R.id.tutorial_text);
		tv.setText(R.string.iab_not_implemented);
		
		// Only the tutorial close view gets this listener here.
		rootView.findViewById(R.id.mnu_tutorial_close).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.mnu_tutorial_close:
		case R.id.mnu_pause_close:
			dismiss();
			break;
			
		case R.id.mnu_buy_pills_1:
			mActivity.startBuyingPills("1000_pills", mController);
			dismiss();
			break;
			
		case R.id.mnu_buy_pills_2:
			mActivity.startBuyingPills("3000_pills", mController);
			dismiss();
			break;
		
		case R.id.mnu_buy_pills_3:
			mActivity.startBuyingPills("10k_pills", mController);
			dismiss();
			break;
		
		default:
			break;
		}
	}

}
