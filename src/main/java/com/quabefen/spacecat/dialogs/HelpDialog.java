/*
 * Pages through nine tutorial screens, each an icon plus a text, chosen by a cyclic index. The
 * next and previous buttons, a tap on the text, and left or right input move the index with
 * wraparound. Every move redraws both views from two parallel switch lookups. For the takeoff and
 * movement pages, the lookups pick a controller-specific image and text when the activity reports
 * a controller in use. The dialog lists no option views, so up and down do nothing, and OK is
 * overridden to ignore the press.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;

public class HelpDialog extends InGameDialog {
    private static final int NAVIGATE_MENU = 0;
    private static final int HOW_TO_FLY = 1;
    private static final int HOW_TO_MOVE = 2;
    private static final int NOT_HIT = 3;

    private static final int CATCH_MICE = 4;
    private static final int HOW_TO_FINISH = 5;
    private static final int HOW_TO_REFUEL = 6;
    private static final int HOW_TO_HEAL = 7;
    private static final int DISCLAIMER = 8;
    /**
     * Page count; valid indices run from 0 to MAX_TUTORIALS - 1.
     */
    private static final int MAX_TUTORIALS = 9;

    /**
     * Not reset in prepareDialog, so the page persists across show calls on the same instance.
     */
    private int mCurrentTutorial = 0;
    private ImageView mIcon;
    private TextView mDescription;

    public HelpDialog(final SpaceCatActivity activity, final InGameDialogListener controller) {
        super(activity, controller, R.layout.help_dialog);
    }

    @Override
    protected int[] getOptionViewIds() {
        return new int[0];
    }

    @Override
    public void onClick(View src) {
        switch(src.getId()) {
        case R.id.mnu_tutorial_close:
            dismiss();
            break;
        case R.id.tutorial_prev:
            moveToPrev();
            break;
        // Tapping the text advances the page, like the next button.
        case R.id.tutorial_text:
        case R.id.tutorial_next:
            moveToNext();
            break;
        }

    }

    @Override
    public void onRightPressed() {
        moveToNext();
    }

    @Override
    public void onLeftPressed() {
        moveToPrev();
    }

    /**
     * Overrides the base behaviour, which would dismiss the dialog because no option views are
     * listed.
     */
    @Override
    public void onOkPressed() {
        // DO NOTHING
    }

    /**
     * Wraps from the last page to the first: from 8 the increment gives 9, which equals
     * MAX_TUTORIALS, so the index becomes 0.
     */
    public void moveToNext() {
        ++mCurrentTutorial;
        if(mCurrentTutorial == MAX_TUTORIALS) {
            mCurrentTutorial = 0;
        }

        updateIconAndText();
    }

    /**
     * Wraps from 0 to MAX_TUTORIALS - 1, that is 8.
     */
    public void moveToPrev() {
        --mCurrentTutorial;
        if(mCurrentTutorial < 0) {
            mCurrentTutorial = MAX_TUTORIALS - 1;
        }

        updateIconAndText();
    }

    /**
     * Needs mIcon and mDescription, which prepareDialog sets, so the move methods only work once
     * the dialog has been shown.
     */
    private void updateIconAndText() {
        mIcon.setImageResource(getImageResource());
        mDescription.setText(mActivity.getString(getDescriptionString()));
    }

    @Override
    protected void prepareDialog(View rootView) {
        rootView.findViewById(R.id.mnu_tutorial_close).setOnClickListener(this);
        rootView.findViewById(R.id.tutorial_next).setOnClickListener(this);
        rootView.findViewById(R.id.tutorial_prev).setOnClickListener(this);

        mIcon = (ImageView) rootView.findViewById(R.id.tutorial_icon);
        mDescription = (TextView) rootView.findViewById(R.id.tutorial_text);
        mDescription.setOnClickListener(this);

        // Draws the current page, so a reopened dialog shows the page where it was left.
        updateIconAndText();
    }

    private int getImageResource() {
        switch (mCurrentTutorial) {
        case NAVIGATE_MENU:
            return R.drawable.menu_tutorial_controller_menu;
        case HOW_TO_FLY:
            return mActivity.isUsingController() ?
                    R.drawable.menu_tutorial_takeoff_controller :
                        R.drawable.menu_tutorial_takeoff;
        case HOW_TO_MOVE:
            return mActivity.isUsingController() ?
                    R.drawable.menu_tutorial_controller_controls :
                        R.drawable.menu_tutorial_controls;
        case NOT_HIT:
            return R.drawable.menu_tutorial_hits;
        case CATCH_MICE:
            return R.drawable.menu_tutorial_mouse;
        case HOW_TO_FINISH:
            return R.drawable.menu_tutorial_land;
        case HOW_TO_REFUEL:
            return R.drawable.menu_tutorial_refuel;
        case HOW_TO_HEAL:
            return R.drawable.menu_tutorial_medkit;
        case DISCLAIMER:
            return R.drawable.menu_tutorial_disclaimer;
        // Reached only if the index leaves the range 0 to 8, which the move methods prevent.
        default:
            return R.drawable.menu_tutorial_takeoff;
        }
    }

    private int getDescriptionString() {
        switch (mCurrentTutorial) {
        case NAVIGATE_MENU:
            return R.string.tutorial_navigate_menu;
        case HOW_TO_FLY:
            return mActivity.isUsingController() ? R.string.tutorial_takeoff_controller : R.string.tutorial_takeoff;
        case HOW_TO_MOVE:
            return mActivity.isUsingController() ? R.string.tutorial_move_controller : R.string.tutorial_move;
        case NOT_HIT:
            return R.string.tutorial_hits;
        case CATCH_MICE:
            return R.string.tutorial_mouse;
        case HOW_TO_FINISH:
            return R.string.tutorial_land;
        case HOW_TO_REFUEL:
            return R.string.tutorial_refuel;
        case HOW_TO_HEAL:
            return R.string.tutorial_medkit;
        case DISCLAIMER:
            return R.string.tutorial_disclaimer;
        default:
            return R.string.app_name;
        }
    }

}
