/*
 * Turns multi-touch input into the pressed state of three on-screen controls (left arrow, right
 * arrow, engine) and into a steering angle. manageViews must run first: it stores the views and
 * copies their bounds into rectangles, and until then every rectangle is empty and no touch hits.
 * onTouch rebuilds all three states from scratch on each event and passes them through setters
 * that act only on changes, mirroring the state onto the views and, for the engine, raising start
 * and stop events on the controller. getTargetAngle then reads the two arrow states each frame to
 * steer the angle.
 */
package com.quabefen.spacecat.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.quabefen.spacecat.data.Settings;

public class ScreenControlsManager {
    private View mLeftArrow;
    private View mPowerButton;
    private View mRightArrow;
    private boolean mPressingLeft;
    private boolean mPressingRight;
    public boolean mEngineActive;
    private Rect mLeftRect = new Rect();
    private Rect mRightRect = new Rect();
    private int mTargetAngle = 0;
    private Rect mEngineRect = new Rect();
    private boolean mArcadeMode;
    private XmlSceneController mController;

    public ScreenControlsManager (Context c, XmlSceneController controller) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // Read once at construction, so arcade mode is the inverse of the realistic setting at
        // that moment and later preference changes are not seen.
        mArcadeMode = !Settings.isControlModeRealistic(prefs);
        mController = controller;
    }

    /**
     * Returns true when any pointer lies inside a control, even the pointer being released, so the
     * caller can tell the touch was consumed.
     */
    public boolean onTouch(MotionEvent event, int action, boolean isCancel) {

        int actionIndex = event.getActionIndex();
        boolean pressingLeft = false, pressingRight = false, engineActive = false;
        int count = event.getPointerCount();


        boolean ret = false;

        for (int i = 0; i < count; ++i) {
            int x = (int)event.getX(i);
            int y = (int)event.getY(i);

            // Every pointer still in the event counts as held, except the one at the action index
            // when isCancel is set, which is treated as lifted.
            boolean pressed = true;

            if (isCancel && i == actionIndex) {
                pressed = false;
            }

            // Right is tested before left and left before engine, so where rectangles overlap a
            // pointer counts only for the first match.
            if (mRightRect.contains(x, y)) {
                pressingRight |= pressed;
                ret = true;
            } else if (mLeftRect.contains(x, y)) {
                pressingLeft |= pressed;
                ret = true;
            } else if (mEngineRect.contains(x, y)) {
                engineActive |= pressed;
                ret = true;
            }
        }

        setPressingLeft(pressingLeft);
        setPressingRight(pressingRight);
        setPressingEngine(engineActive);

        return ret;
    }

    /**
     * Engine events fire only on a real change, so repeated touch moves with the button held send
     * ENGINE_START_WORKING once.
     */
    void setPressingEngine(boolean active) {
        if (mEngineActive != active) {
            mEngineActive = active;

            if (mEngineActive) {
                mController.onGameEvent(GameEvent.ENGINE_START_WORKING);
            } else {
                mController.onGameEvent(GameEvent.ENGINE_STOP_WORKING);
            }

            mPowerButton.setPressed(mEngineActive);
        }

    }

    public void setPressingLeft(boolean pressing) {
        if (mPressingLeft != pressing) {
            mPressingLeft = pressing;
            mLeftArrow.setPressed(mPressingLeft);
        }
    }

    public void setPressingRight(boolean pressing) {
        if (mPressingRight != pressing) {
            mPressingRight = pressing;
            mRightArrow.setPressed(mPressingRight);
        }
    }

    /**
     * The angle is kept between -45 and 45: both arrows recentre it to 0, right lowers it, left
     * raises it, and with neither pressed arcade mode snaps back to 0 while realistic mode keeps
     * the last angle.
     */
    public int getTargetAngle(long timestamp) {
        if (mPressingRight && mPressingLeft) {
            mTargetAngle = 0;
        } else if (mArcadeMode && !(mPressingLeft || mPressingRight)) {
            mTargetAngle = 0;
        } else if (mPressingRight) {
            // The compound assignment narrows the result to int, truncating toward zero: from 10
            // with a timestamp of 16 it gives 10 - 0.8 = 9.2, stored as 9.
            mTargetAngle -= timestamp*.05;
            if (mTargetAngle < -45) {
                mTargetAngle = -45;
            }
        }
        else if (mPressingLeft) {
            mTargetAngle += timestamp*.05;
            if (mTargetAngle > 45) {
                mTargetAngle = 45;
            }
        }

        return mTargetAngle;
    }

    public void manageViews (View leftArrow, View rightArrow, View thrust) {
        mLeftArrow = leftArrow;
        mRightArrow = rightArrow;
        mPowerButton = thrust;

        // Right and bottom come from the hit rectangle while left and top are then set from the
        // view's layout position.
        mLeftArrow.getHitRect(mLeftRect);
        mLeftRect.left = mLeftArrow.getLeft();
        mLeftRect.top = mLeftArrow.getTop();

        mRightArrow.getHitRect(mRightRect);
        mRightRect.left = mRightArrow.getLeft();
        mRightRect.top = mRightArrow.getTop();

        mPowerButton.getHitRect(mEngineRect);
        mEngineRect.left = mPowerButton.getLeft();
        mEngineRect.top = mPowerButton.getTop();
    }
}
