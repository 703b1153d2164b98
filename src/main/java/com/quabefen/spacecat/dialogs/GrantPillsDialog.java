/*
 * Shows an in-game notice of how many pills the player receives. It reuses the tutorial dialog
 * layout with a fixed icon, and a tap on either the close control or the text dismisses it.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class GrantPillsDialog extends InGameDialog {

    private int mPillsToGive;

    public GrantPillsDialog(SpaceCatActivity activity, int pillsToGive) {
        // Every callback in this listener has an empty body, so dismissal, option and error events
        // reach no caller.
        super(activity, new InGameDialogListener() {
            @Override
            public void onDialogDismissed() {
                    // Not implemented
            }

            @Override
            public void onOptionSelected(int optionId) {
                // Not implemented
            }

            @Override
            public void onError(String message) {
                // Not implemented
            }
        }, R.layout.tutorial_dialog);

        mPillsToGive = pillsToGive;
    }

    @Override
    protected int[] getOptionViewIds() {
        // An empty array means the dialog offers no selectable options, only dismissal.
        return new int[0];
    }

    @Override
    public void onClick(View v) {
        // The close control and the text both route their taps here, and both dismiss the dialog
        // the same way.
        dismiss();
    }

    @Override
    protected void prepareDialog(View root) {
        // Listeners
        root.findViewById(R.id.mnu_tutorial_close).setOnClickListener(this);

        // Text
        TextView description = ((TextView) root.findViewById(R.id.tutorial_text));
        description.setOnClickListener(this);
        // The pill count fills the format string's placeholder; a count of 5 puts 5 into the shown
        // text.
        description.setText(String.format(getString(R.string.format_grant_pills), mPillsToGive));

        // Image
        ((ImageView) root.findViewById(R.id.tutorial_icon)).setImageResource(R.drawable.menu_buythecat);
    }
}
