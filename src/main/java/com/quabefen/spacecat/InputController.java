package com.quabefen.spacecat;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the input controllers that a SceneController relays touch, key and lifecycle calls to.
 * Every call does nothing here and key and touch input is left unhandled; subclasses override
 * what they use.
 */
public abstract class InputController {

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Receives every key event the activity dispatches, before onKeyDown and onKeyUp.
     */
    public boolean onKeyPressed(KeyEvent event) {
        return false;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    /**
     * Called once the scene is left; releases whatever the controller registered.
     */
    public void unload(Context context) {
    }
}
