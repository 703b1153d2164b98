/*
 * Animates the end-of-level bonus tally. A Timer fires every 20 ms and posts to the UI thread, and
 * each tick advances a state machine that counts up the mice bonus, then life, then fuel, toward
 * values read from the scene controller at construction. The shown total is the sum of the three
 * counters, and the star image upgrades as it crosses the controller's two- and three-star
 * thresholds. The three options go to the menu, retry the level or play the next one; each stops
 * the timer and reports a code to the controller.
 */
package com.quabefen.spacecat.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.game.XmlSceneController;

import java.util.Timer;
import java.util.TimerTask;

public class LevelCompletedDialog extends InGameDialog {
    /**
     * Fraction of the remaining gap added on each tick, so the counting slows as it nears the
     * target.
     */
    private static final float STEP = 0.1f;
    private static final int SHOWING_MICE = 0;
    private static final int SHOWING_LIFE = 1;
    private static final int SHOWING_FUEL = 2;
    private static final int SHOWING_PILLS = 3;

    private int mBonusLife;
    private int mBonusFuel;
    private int mBonusMice;
    private int mPillsToGive;

    private int mDisplayedBonusMice;
    private int mDisplayedBonusLife;
    private int mDisplayedBonusFuel;
    private int mBonusTotal;


    private TextView mBonusTitle;
    private TextView mBonusTotalText;
    private TextView mBonusPills;
    private ImageView mStarsImage;

    /**
     * Current phase, one of the SHOWING_ constants; phases only move forward.
     */
    private int status;

    private Timer mTimer;

    public LevelCompletedDialog(final SpaceCatActivity activity,
            final XmlSceneController controller) {
        super(activity, controller, R.layout.adventure_passed_dialog);

        mBonusLife = controller.getLifeBonus();
        mBonusFuel = controller.getFuelBonus();
        mBonusMice = controller.getMiceBonus();
        mPillsToGive = controller.getPillsToGiveBonus();

        mDisplayedBonusMice = 0;
        mDisplayedBonusFuel = 0;
        mDisplayedBonusLife = 0;
    }

    @Override
    protected int[] getOptionViewIds() {
        return new int[] {
                R.id.mnu_success_close,
                R.id.mnu_success_retry,
                R.id.mnu_success_next};
    }

    @Override
    protected int getPreloadedOption() {
        // Preselects the third id, the next-level option.
        return 2;
    }

    @Override
    protected void prepareDialog(View rootView) {
        rootView.findViewById(R.id.mnu_success_close).setOnClickListener(this);
        rootView.findViewById(R.id.mnu_success_retry).setOnClickListener(this);
        rootView.findViewById(R.id.mnu_success_next).setOnClickListener(this);

        mBonusTitle = (TextView) rootView.findViewById(R.id.success_total_label);
        mBonusTotalText = (TextView) rootView.findViewById(R.id.success_total_bonus);
        mBonusPills = (TextView) rootView.findViewById(R.id.success_pills);
        mBonusPills.setVisibility(View.INVISIBLE);
        mStarsImage = (ImageView) rootView.findViewById(R.id.success_stars);

        ImageView icon = (ImageView) rootView.findViewById(R.id.success_icon);
        // Picks the icon by exact mice bonus; any other value, including 0, gets the generic icon.
        switch(mBonusMice) {
        case 1000:
            icon.setImageResource(R.drawable.menu_win_gamesuccess1);
            break;
        case 2000:
            icon.setImageResource(R.drawable.menu_win_gamesuccess2);
            break;
        case 3000:
            icon.setImageResource(R.drawable.menu_win_gamesuccess3);
            break;
        default:
            icon.setImageResource(R.drawable.menu_win_gamesuccess);
            break;
        }

        mBonusTotalText.setText("0");
        mStarsImage.setImageResource(R.drawable.menu_win_1stars);

        // Cancels a timer left from an earlier show of this instance before starting a new one.
        if(mTimer != null)
            mTimer.cancel();

        // Runs with no initial delay and a 20 ms period; the task only posts, so the counting
        // itself runs on the UI thread.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateValuesOnUiThread();
            }
        }, 0, 20);

        status = SHOWING_MICE;
        mBonusTitle.setText(R.string.bonus_mice);
    }

    protected void updateValuesOnUiThread() {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateValues();
            }
        });
    }

    protected void updateValues() {
        switch(status) {
        case SHOWING_MICE:
            if(mDisplayedBonusMice < mBonusMice) {
                // Example: a bonus of 1000 counted from 0 adds 100, then 90, then 81. Once the gap
                // is under 10, the product truncates to 0 and the step is forced to 1. The step
                // never exceeds the gap, so the counter reaches the target exactly.
                int diff = (int)((mBonusMice-mDisplayedBonusMice)*STEP);
                if(diff < 1)diff = 1;
                mDisplayedBonusMice += diff;
            }
            else {
                // Switching phase takes a tick of its own, in which nothing is counted.
                status = SHOWING_LIFE;
                mBonusTitle.setText(R.string.bonus_life);
            }
            break;
        case SHOWING_LIFE:
            if(mDisplayedBonusLife < mBonusLife) {
                int diff = (int)((mBonusLife-mDisplayedBonusLife)*STEP);
                if(diff < 1)diff = 1;
                mDisplayedBonusLife += diff;
            }
            else {
                status = SHOWING_FUEL;
                mBonusTitle.setText(R.string.bonus_fuel);
            }
            break;
        case SHOWING_FUEL:
            if(mDisplayedBonusFuel < mBonusFuel) {
                int diff = (int)((mBonusFuel-mDisplayedBonusFuel)*STEP);
                if(diff < 1)diff = 1;
                mDisplayedBonusFuel += diff;
            }
            else {
                status = SHOWING_PILLS;
                mBonusTitle.setText(R.string.bonus_total);
            }
            break;
        // Shows the pill label once the tally reaches this phase, and only when pills were
        // awarded.
        case SHOWING_PILLS:
            if(mPillsToGive > 0) {
                mBonusPills.setText("+" + mPillsToGive + " Pills");
                mBonusPills.setVisibility(View.VISIBLE);
            }
            break;
        }

        mBonusTotal = mDisplayedBonusFuel +
                      mDisplayedBonusLife +
                      mDisplayedBonusMice;
        mBonusTotalText.setText(String.valueOf(mBonusTotal));

        // Stars only upgrade; below the two-star threshold, the one-star image set in
        // prepareDialog remains.
        if(mBonusTotal >= XmlSceneController.POINTS_FOR_3_STARS) {
            mStarsImage.setImageResource(R.drawable.menu_win_3stars);
        }
        else if(mBonusTotal >= XmlSceneController.POINTS_FOR_2_STARS) {
            mStarsImage.setImageResource(R.drawable.menu_win_2stars);
        }

        if(mDisplayedBonusFuel == mBonusFuel &&
            mDisplayedBonusLife == mBonusLife &&
            mDisplayedBonusMice == mBonusLife) {
            stopTimer();
        }
    }

    @Override
    public void onClick(View src) {
        // Retry and next report their code, then call the base dismiss directly, bypassing the
        // override, so MENU is not also sent. Close goes through the override and reports MENU.
        switch (src.getId()) {
        case R.id.mnu_success_close:
            dismiss();
            break;
        case R.id.mnu_success_retry:
            mController.onOptionSelected(RETRY);
            super.dismiss();
            stopTimer();
            break;
        case R.id.mnu_success_next:
            mController.onOptionSelected(PLAY_NEXT);
            super.dismiss();
            stopTimer();
            break;
        }
    }

    /**
     * Also reached from the back key through onBackKeyPressed, so closing that way reports MENU
     * too.
     */
    @Override
    public void dismiss() {
        stopTimer();
        mController.onOptionSelected(MENU);
        super.dismiss();
    }

    /**
     * Nulling the field makes any later call do nothing, so retry and next can call it after the
     * timer is already stopped.
     */
    private void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }


}
