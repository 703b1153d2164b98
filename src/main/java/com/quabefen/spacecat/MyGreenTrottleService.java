/*
 * Routes Green Throttle controller events to menu and game listeners, running each listener call
 * on the UI thread of the bound activity. A button event goes to the registered input controller
 * if one is set, otherwise to the menu controller; only when both are null does it update the
 * left, right and engine state and then forward the event to the game controller. Connection
 * changes go to the first non-null of the menu, game and input controllers. BindService must
 * precede events, because UI-thread work is dropped while no activity is bound, and
 * setGameController must precede engine presses, which use the scene controller.
 */
package com.quabefen.spacecat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.greenthrottle.gcs.api.ControllerEvent;
import com.greenthrottle.unifier.ControllerPlayer;
import com.greenthrottle.unifier.GreenThrottleService;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.menu.MenuInputEvents;

public class MyGreenTrottleService extends GreenThrottleService {

	/**
	 * Written by ControllerAction and ServiceStatus, and read later on the UI thread by the
	 * disconnect runnable.
	 */
	private boolean mIsConnected;
	private boolean mPressingLeft;
	private boolean mPressingRight;
	/**
	 * True when the realistic control mode is off; then releasing both directions snaps the angle
	 * back to 0.
	 */
	private boolean mArcadeMode;
	private XmlSceneController mSceneController;
	private int mTargetAngle;
	
	private MenuInputEvents mMenuController;
	private MenuInputEvents mInputController;
	private MenuInputEvents mGameController;
	/**
	 * Holds the last engine state so start and stop events fire only when it changes.
	 */
	private boolean mEngineActive = false;
	private Activity mActivity = null;

	/**
	 * \brief Binds service
	 *
	 * Make sure that input events are going to be received
	 * \param a Activity to bind up with
	 */
	@Override
	public void BindService(Activity a)
	{
		super.BindService(a);
		mActivity = a;
	}

	@Override
	public void UnbindService(Activity a) {
		super.UnbindService(a);
		mActivity = null;
	}
	
	@Override
	protected void ButtonAction(ControllerPlayer player,
			final ControllerEvent.CommonCodes keycode, final boolean Pressed) {
		// Short-circuit order: the menu controller is tried only when no input controller is
		// registered; whether a controller is set decides, not whether it handled the key.
		if (!processInputController(mInputController, player, keycode, Pressed) &&
			!processInputController(mMenuController, player, keycode, Pressed)) {
			switch(keycode) {
			case LEFT_ANALOG_AS_DPAD_RIGHT:
			case DPAD_RIGHT:
				mPressingRight = Pressed;
				break;
			case LEFT_ANALOG_AS_DPAD_LEFT:
			case DPAD_LEFT:
				mPressingLeft = Pressed;
				break;
			case X_BUTTON:
			case A_BUTTON:
				setPressingEngine(Pressed);
				break;
			default:
				break;
			}

			// Runs after the direction and engine fields are updated, so the game controller's
			// UI-thread call comes later.
			processInputController(mGameController, player, keycode, Pressed);
		}
	}

	private boolean processInputController(final MenuInputEvents controller, 
			final ControllerPlayer player,
			final ControllerEvent.CommonCodes keycode, final boolean pressed) {
		if (controller == null) {
			return false;
		}
		
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processInputControllerUiThread(controller, player, keycode, pressed);
					}
				});
		
		// True whenever a controller exists, even if the runnable was dropped because no activity
		// is bound.
		return true;
	}
	
	protected void processInputControllerUiThread(final MenuInputEvents controller,
			ControllerPlayer player,
			final ControllerEvent.CommonCodes keycode, final boolean pressed) {
		if (controller == null) {
			return;
		}
		// Releases are ignored; only presses reach the controller.
		if (pressed) {
			switch(keycode) {
			case LEFT_ANALOG_AS_DPAD_UP:
			case DPAD_UP:
				controller.onUpPressed();
				break;
			case LEFT_ANALOG_AS_DPAD_DOWN:
			case DPAD_DOWN:
				controller.onDownPressed();
				break;
			case LEFT_ANALOG_AS_DPAD_LEFT:
			case DPAD_LEFT:
				controller.onLeftPressed();
				break;
			case LEFT_ANALOG_AS_DPAD_RIGHT:
			case DPAD_RIGHT:
				controller.onRightPressed();
				break;
			case X_BUTTON:
				controller.onOkPressed();
				break;
			case Y_BUTTON:
				controller.onTopButtonPressed();
				break;
			case A_BUTTON:
				controller.onBottomButtonPressed();
				break;
			case B_BUTTON:
			case BACK_BUTTON:
				controller.onBackKeyPressed();
				break;
			case START_BUTTON:
				controller.onStartButtonPressed();
				break;
			case L1_BUTTON:
				controller.onLButtonPressed();
				break;
			case R1_BUTTON:
				controller.onRButtonPressed();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Drops r without running it when no activity is bound.
	 */
	private void runOnUiThread(Runnable r) {
		if (mActivity != null) {
			mActivity.runOnUiThread(r);
		}
	}

	@Override
	protected void AnalogEvent(ControllerPlayer player,
			ControllerEvent.CommonCodes code, float x, float y) {
		
	}

	@Override
	protected void ControllerAction(ControllerPlayer player, boolean connected) {
		mIsConnected = connected;
		if (!sendMessageToListener(mMenuController)) {
			if (!sendMessageToListener(mGameController)) {
				sendMessageToListener(mInputController);
			}
		}
	}

	@Override
	protected void ServiceStatus(boolean connected) {
		mIsConnected = connected;
	}

	private boolean sendMessageToListener(final MenuInputEvents controller) {
		if (controller == null) {
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, so a reconnect before then produces no call.
				if (!mIsConnected) {
					controller.onControlledDisconnected();
				}
			}
		});
		return true;
	}

	public void setMenuController(MenuInputEvents controller) {
		mMenuController = controller;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Right wins when both directions are held. With right held and timePassed 100, the step is
	 * 100 * 0.05 = 5, so 0 becomes -5; the compound assignment casts back to int toward zero, so
	 * with timePassed 10 the step of 0.5 leaves 0 unchanged. The result stays within -45 to 45.
	 */
	public int getTargetAngle(long timePassed) {
		if (mArcadeMode && !mPressingLeft && !mPressingRight) {
			mTargetAngle = 0;
		} else if (mPressingRight) {
			mTargetAngle -= timePassed * 0.05;
			if (mTargetAngle < -45) mTargetAngle = -45;
		} else if (mPressingLeft) {
			mTargetAngle += timePassed * 0.05;
			if (mTargetAngle > 45) mTargetAngle = 45;
		}
		return mTargetAngle;
	}

	/**
	 * Needs setGameController to have set mSceneController first.
	 */
	void setPressingEngine(boolean b) {
		if (mEngineActive != b) {
			mEngineActive = b;
			if (mEngineActive) {
				mSceneController.onGameEvent(GameEvent.ENGINE_START_WORKING);
			} else {
				mSceneController.onGameEvent(GameEvent.ENGINE_STOP_WORKING);
			}
		}
	}

	public void setGameController(XmlSceneController sceneController,
			MenuInputEvents gameController,
			Context context) {
		mSceneController = sceneController;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read once here; a later settings change applies only after this method is called again.
		mArcadeMode = !Settings.isControlModeRealistic(prefs);
		mGameController = gameController;
	}

	public boolean isEngineActive() {
		return mEngineActive;
	}

	public void registerController(MenuInputEvents controller) {
		mInputController = controller;
	}

	public void unregisterController(MenuInputEvents controller) {
		// The argument is ignored; whichever controller is registered is cleared.
		mInputController = null;
	}
}
