/*
 * Pause menu with three navigable options, a sound toggle, continue and exit, plus a close button.
 * The sound option flips the setting through Settings and relabels itself without closing.
 * Continue and close dismiss the dialog; exit dismisses it and shows the main menu. The start
 * button goes to the back-key handling, so it closes the pause menu instead of activating the
 * highlighted option.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.Settings;

public class PauseDialog extends InGameDialog {
    private TextView mSoundView;
    private Settings mSettings;

    public PauseDialog(final SpaceCatActivity activity, final InGameDialogListener controller) {
        super(activity, controller, R.layout.pause_dialog);
        mSettings = new Settings(activity);
    }

    @Override
    protected void prepareDialog(View rootView) {
        rootView.findViewById(R.id.mnu_pause_close).setOnClickListener(this);
        mSoundView = (TextView) rootView.findViewById(R.id.mnu_pause_sound);
        // The label shows the current setting each time the dialog is shown.
        this.displaySound();
    }

    @Override
    protected int[] getOptionViewIds() {
        return new int[] {
                R.id.mnu_pause_sound,
                R.id.mnu_pause_continue,
                R.id.mnu_pause_exit};
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
        case R.id.mnu_pause_exit:
            this.dismiss();
            mActivity.showMainMenu();
        case R.id.mnu_pause_close:
        case R.id.mnu_pause_continue:
            this.dismiss();
            break;
        case R.id.mnu_pause_sound:
            // The dialog stays open, so the player can toggle repeatedly.
            mSettings.toggleSound();
            this.displaySound();
            break;
        }
    }

    private void displaySound() {
        if(mSettings.isSoundEnabled()) {
            mSoundView.setText(this.getString(R.string.sound_on));
        }
        else {
            mSoundView.setText(this.getString(R.string.sound_off));
        }
    }

    @Override
    public void onStartButtonPressed() {
        this.onBackKeyPressed();
    }
}
