/*
 * Base for dialogs drawn inside the activity's dialog_layout frame. show works on the UI thread:
 * it inflates the subclass layout into the frame, gives every TextView the custom typeface, wires
 * the subclass's option views for clicks and selection, and lets the subclass fill in content. It
 * then plays the appear animation and registers with the controller service, and key presses count
 * only once that animation ends. Up and down move a single highlight through the option views, and
 * OK clicks the highlighted one. dismiss plays the disappear animation; its end empties the frame,
 * notifies the listener and unregisters from the controller service.
 */
package com.quabefen.spacecat.dialogs;

import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCat;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.menu.MenuInputEvents;

public abstract class InGameDialog implements
        View.OnClickListener, MenuInputEvents, Animation.AnimationListener {
    /**
     * Option codes passed to InGameDialogListener.onOptionSelected.
     */
    public static final int PLAY_NEXT = 0;
    public static final int RETRY = 1;
    public static final int GO_TO_SHOP = 2;
    public static final int RESET_CUTOMIZATION = 3;
    public static final int EXIT = 4;
    public static final int MENU = 5;
    public static final int CONTROL_ARCADE = 6;
    public static final int CONTROL_REALISTIC = 7;

    /**
     * True only from the end of the appear animation until dismiss is called; onKeyPressed ignores
     * keys outside that window.
     */
    private boolean mIsShowing = false;

    private View mInternalView;

    private int mResId;
    protected SpaceCatActivity mActivity;
    protected InGameDialogListener mController;

    /**
     * Option views in the order of getOptionViewIds; that order defines up and down navigation.
     */
    private View[] mScrollableViews;
    private int mNumScrollableViews;


    public InGameDialog(final SpaceCatActivity activity, final InGameDialogListener controller, int resId) {
        super();
        mResId = resId;
        mActivity = activity;
        mController = controller;
    }

    public final void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup frame = (ViewGroup) mActivity.findViewById(R.id.dialog_layout);
                // Inflating with the frame as root attaches the layout to it and returns the
                // frame, so mInternalView is the frame itself.
                mInternalView = LayoutInflater.from(mActivity).inflate(mResId, frame);

                Typeface tf = SpaceCat.getCustomTypeface(mActivity.getApplicationContext());
                setTypeface(mInternalView, tf);

                // Runs before prepareDialog, so subclasses find the option listeners already set
                // and may replace them.
                handleScrollableViews(mInternalView);

                prepareDialog(mInternalView);

                frame.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(mActivity, R.animator.dialog_appear);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mInternalView.invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mIsShowing = true;
                    }
                });
                mInternalView.startAnimation(animation);
            }
        });
        // Called right after the inflation is posted, so registration can happen before the
        // inflation when show is called off the UI thread.
        mActivity.getGreenThrottleService().registerController(this);
    }

    /**
     * Every id from getOptionViewIds must exist in the layout, because the result of findViewById
     * is used without a null check.
     */
    protected void handleScrollableViews(View rootView) {
        //Scroll over all the options in the view
        int[] idsToScrollOver = this.getOptionViewIds();
        mScrollableViews = new View[idsToScrollOver.length];
        mNumScrollableViews = idsToScrollOver.length;

        for(int i=0; i<mNumScrollableViews; ++i) {
            mScrollableViews[i] = rootView.findViewById(idsToScrollOver[i]);
            mScrollableViews[i].setOnClickListener(this);
            mScrollableViews[i].setSelected(false);
        }

        // A highlight is preselected only on devices without a touch screen, so touch users see no
        // selection.
        if(!SpaceCat.hasTouchScreen() && mNumScrollableViews > 0) {
            //This number should only be in the [0, mNumScrollableViews[ range
            mScrollableViews[getPreloadedOption()].setSelected(true);
        }
    }

    /**
     * Index into getOptionViewIds of the option highlighted first; a subclass returning 2 selects
     * the third id.
     */
    protected int getPreloadedOption() {
        return 0;
    }

    /**
     * Walks the view tree depth-first: a ViewGroup's children are visited recursively, and each
     * TextView, including subclasses such as Button, gets the typeface.
     */
    protected void setTypeface(View view, Typeface tf) {
        if(view instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) view);
            for (int i = 0; i < vg.getChildCount(); i++) {
                setTypeface(vg.getChildAt(i), tf);
            }
        }
        else if(view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        }
    }

    protected abstract int[] getOptionViewIds();
    protected abstract void prepareDialog(View rootView);

    public void dismiss() {
        // Cleared before the animation starts, so no further key presses act on a closing dialog.
        mIsShowing = false;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation =
                        AnimationUtils.loadAnimation(mActivity, R.animator.dialog_disappear);
                // The dialog itself receives the end callback, so subclasses that override
                // onAnimationEnd run after the closing animation.
                animation.setAnimationListener(InGameDialog.this);

                mInternalView.startAnimation(animation);
            }
        });
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removing all views discards the inflated layout, and the next show inflates a fresh one.
        final ViewGroup frame = (ViewGroup) mActivity.findViewById(R.id.dialog_layout);
        frame.removeAllViews();
        frame.setVisibility(View.INVISIBLE);

        mController.onDialogDismissed();
        mActivity.getGreenThrottleService().unregisterController(this);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // DO NOTHING
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // DO NOTHING
    }

    protected String getString(int res) {
        return mActivity.getString(res);
    }

    @Override
    public void onRightPressed() {
    }

    @Override
    public void onLeftPressed() {
    }

    @Override
    public final void onUpPressed() {
        // Starts at 1, so the top option cannot move up; a highlight at index 2 moves to 1. If
        // nothing is highlighted, nothing changes.
        for(int i=1; i < mNumScrollableViews; ++i){
            if(mScrollableViews[i].isSelected()) {
                mScrollableViews[i-1].setSelected(true);
                mScrollableViews[i].setSelected(false);
                mScrollableViews[i-1].invalidate();
                mScrollableViews[i].invalidate();
                break;
            }
        }
    }

    @Override
    public final void onDownPressed() {
        // Stops before the last index, so a highlight on the bottom option stays put.
        for(int i=0; i < mNumScrollableViews-1; ++i){
            if(mScrollableViews[i].isSelected()) {
                mScrollableViews[i+1].setSelected(true);
                mScrollableViews[i].setSelected(false);
                mScrollableViews[i].invalidate();
                mScrollableViews[i+1].invalidate();
                break;
            }
        }
    }

    @Override
    public void onOkPressed() {
        //There are no options selectable. Just dismiss the dialog
        if(mNumScrollableViews == 0) {
            dismiss();
        }
        else {
            // Clicks each highlighted option; the navigation methods keep at most one highlighted.
            // With no highlight, as on touch devices, nothing happens.
            for(int i=0; i<mNumScrollableViews; ++i) {
                if(mScrollableViews[i].isSelected()) {
                    this.onClick(mScrollableViews[i]);
                }
            }
        }
    }

    @Override
    public void onBackKeyPressed() {
        dismiss();
    }

    @Override
    public void onTopButtonPressed() {
        // DO NOTHING
    }

    @Override
    public void onBottomButtonPressed() {
        onOkPressed();
    }

    /**
     * Maps raw key codes to the menu callbacks: back, B and start all close the dialog through
     * onBackKeyPressed. Left and right key codes are not mapped here.
     */
    public void onKeyPressed(int keyCode) {
        if(mIsShowing == false) {
            return;
        }

        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_X:
            onOkPressed();
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            onUpPressed();
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            onDownPressed();
            break;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_START:
            onBackKeyPressed();
            break;
        }
    }


    @Override
    public void onStartButtonPressed() {
        onOkPressed();
    }

    @Override
    public void onLButtonPressed() {
        // DO NOTHING
    }

    @Override
    public void onRButtonPressed() {
        // DO NOTHING
    }

    /**
     * Only shows a notice; the dialog stays open.
     */
    @Override
    public void onControlledDisconnected() {
        Toast.makeText(mActivity, R.string.controller_disconnected_message,
                Toast.LENGTH_LONG).show();
    }
}
