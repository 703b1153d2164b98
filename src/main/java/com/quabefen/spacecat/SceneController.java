/*
 * Runs one scene's lifecycle for the activity. loadScene builds the scene, then its input
 * controller, on a worker thread and reports success or failure to the parent activity. The
 * renderer's next drawn frame calls onDrawFrame, which starts a fixed-period timer that steps the
 * scene, and back stops that timer and unloads scene and input on the UI thread. Touch and key
 * events, onResume and getWorld all need a loaded scene, and only onPause checks for a missing
 * input controller.
 */
package com.quabefen.spacecat;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.threed.jpct.World;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SceneController<SceneType extends Scene, InputControllerType extends InputController> implements
                View.OnTouchListener {

    protected SpaceCatActivity mParent;
    private Timer mTimer;

    protected InputControllerType mInputController;
    private long mUpdateTimestamp;
    protected SceneRenderer mSceneRenderer;
    protected SceneType mScene;
    /**
     * Default period in milliseconds, used both as the timer period and as the elapsed time handed
     * to each update.
     */
    protected static final long UPDATE_TIMESTAMP = 25;

    public SceneController(SpaceCatActivity parent, SceneRenderer sceneRenderer) {
        mParent = parent;
        mUpdateTimestamp = UPDATE_TIMESTAMP;
        mSceneRenderer = sceneRenderer;
    }

    public SceneController(SpaceCatActivity parent, SceneRenderer sceneRenderer, long updateTimestamp) {
        this(parent, sceneRenderer);
        mUpdateTimestamp = updateTimestamp;
    }

    protected SceneRenderer getRenderer() {
        return mSceneRenderer;
    }

    /**
     * Receives the nominal period, not measured time: with the default 25, every tick passes 25
     * even if the timer thread ran late.
     */
    protected void onUpdate(long msSinceLastUpdate) {

        mScene.onUpdate(msSinceLastUpdate);
    }

    public void onResume(Activity activity) {
        mInputController.onResume(activity);
        mScene.onResume(activity);
    }

    public void onPause(Activity activity) {
        if (mInputController != null) {
            mInputController.onPause(activity);
        }
    }

    public final boolean onTouch(View v, MotionEvent event) {

        return mInputController.onTouch(v, event);
    }

    /**
     * Returns at once; scene and input controller are created lazily and reused on later loads,
     * and the parent is notified from the worker thread.
     */
    public final void loadScene(final World world) {

        Thread t = new Thread() {

            public void run() {

                if (mScene == null) {
                    mScene = createScene(mParent);
                }
                if (!mScene.load(mParent, world, mSceneRenderer)) {
                    mParent.onSceneLoadFailed(SceneController.this);
                } else {

                    if (mInputController == null) {
                        mInputController = createInputController(mParent);
                    }

                    onSceneLoaded();
                    mParent.onSceneLoaded(SceneController.this);
                }
            }
        };
        t.start();
    }

    protected void onSceneLoaded() {
    }

    public World getWorld() {
        return mScene.getWorld();
    }

    /**
     * Called by the renderer on the first frame after its notify flag is set, such as after a new
     * controller or resume; each call restarts the update timer.
     */
    public void onDrawFrame() {
        startTimer();

        mParent.onSceneDraw();
    }

    synchronized protected void startTimer() {
        // Cancelling first keeps a single timer, so repeated draw notifications never stack update
        // ticks.
        stopTimer();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            public void run() {
                onUpdate(mUpdateTimestamp);
            }
        }, 0, mUpdateTimestamp);

    }

    public final void back() {
        // The timer stops before the unload is queued, so no new ticks are scheduled while the
        // scene is torn down.
        stopTimer();

        mParent.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mScene.unload();
                mInputController.unload(mParent);

                unloadController();
            }
        });
    }

    protected void unloadController() {
    }

    synchronized protected void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    protected abstract SceneType createScene(SpaceCatActivity activity);

    protected abstract InputControllerType createInputController(SpaceCatActivity parent);

    public void updateEngineConfig(SceneRenderer sceneRenderer) {
        mScene.updateEngineConfig(sceneRenderer);
    }

    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return mInputController.onKeyDown(keyCode, event);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        return mInputController.onKeyUp(keyCode, event);
    }

    public void onLowMemory() {
    }

    public boolean onKeyPressed(KeyEvent event) {
        return mInputController.onKeyPressed(event);
    }
}
