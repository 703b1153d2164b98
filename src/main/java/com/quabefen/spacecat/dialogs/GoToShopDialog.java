/*
 * Shows a two-option prompt with a close button and reports the player's choice to the listener.
 * The first option sets a flag and starts the closing animation. The shop request is sent only
 * from onAnimationEnd, after the base class has cleared the dialog frame and called
 * onDialogDismissed. The second option instead dismisses and reports RESET_CUTOMIZATION at once,
 * before the closing animation ends.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class GoToShopDialog extends InGameDialog {
    /**
     * Set only by the first option, and read when the closing animation finishes.
     */
    private boolean mOpenShop;

    public GoToShopDialog(final SpaceCatActivity activity,
            final InGameDialogListener controller) {
        super(activity, controller, R.layout.text_with_2_options_dialog);
    }

    @Override
    protected void prepareDialog(View rootView) {
        ImageView icon = (ImageView) rootView.findViewById(R.id.dialog_icon);
        icon.setImageResource(R.drawable.menu_buythecat);

        final TextView optionOne = (TextView) rootView.findViewById(R.id.mnu_option1);
        optionOne.setText(R.string.buy_shop);

        final TextView optionTwo = (TextView) rootView.findViewById(R.id.mnu_option2);
        optionTwo.setText(R.string.buy_continue);

        final TextView description = (TextView) rootView.findViewById(R.id.dialog_description_text);
        description.setText(R.string.item_not_purchased);

        rootView.findViewById(R.id.mnu_pause_close).setOnClickListener(this);
    }

    @Override
    protected int[] getOptionViewIds() {
        return new int[] {R.id.mnu_option1, R.id.mnu_option2};
    }

    @Override
    public void onClick(View src) {
        // Reset on every click, so only the first option leads to GO_TO_SHOP.
        mOpenShop = false;
        switch (src.getId()) {
        case R.id.mnu_pause_close:
            dismiss();
            break;
        case R.id.mnu_option1:
            mOpenShop = true;
            dismiss();
            break;
        case R.id.mnu_option2:
            dismiss();
            mController.onOptionSelected(RESET_CUTOMIZATION);
            break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs first, so the frame is cleared and onDialogDismissed is called before GO_TO_SHOP is
        // reported.
        super.onAnimationEnd(animation);
        if(mOpenShop) {
            mController.onOptionSelected(
                    GO_TO_SHOP);
        }
    }
}
