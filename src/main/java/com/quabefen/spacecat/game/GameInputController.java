/*
 * Turns touch, key, tilt sensor and Green Throttle controller input into an engine on/off state, a
 * target steering angle and a camera zoom level for an XmlSceneController. The constructor chooses
 * between on-screen controls handled by ScreenControlsManager and accelerometer plus magnetometer
 * readings; sensor callbacks only store the latest values, and getTargetAngle converts them into
 * an angle each time the game polls it. Engine changes go either through startEngine and
 * stopEngine, which send ENGINE_START_WORKING and ENGINE_STOP_WORKING, or through the screen
 * controls manager when one exists. pauseGame blocks touch and most key input, and unload
 * unregisters sensors, detaches the controller service and saves the zoom.
 */
package com.quabefen.spacecat.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.quabefen.spacecat.InputController;
import com.quabefen.spacecat.MyGreenTrottleService;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.game.utils.OrientationTools;
import com.quabefen.spacecat.menu.MenuInputEvents;

import java.lang.reflect.Method;

public class GameInputController extends InputController implements SensorEventListener, MenuInputEvents {
	private Context mContext;
	private int mRotation;
	private float mTargetZoom;
	private XmlSceneController mController;
	private float[] mRotationMatrix = new float[16];
	private float[] mOrientation = new float[3];
	private boolean mTouching;
	private int mControlType;
	/**
	 * Multiplier of 1 or -1 applied to every computed angle; -1 for the reverse control types.
	 */
	private int mSensorConversor;
	/**
	 * Latest magnetometer and accelerometer values, copied in by the sensor listeners and read by
	 * getTargetAngle.
	 */
	private float[] mLastMagFields = new float[3];
	private float[] mLastAccels = new float[3];
	private boolean mScreenControls;
	private ScreenControlsManager mScreenControlsManager;
	/**
	 * MotionEvent action getter resolved once by reflection and invoked in onTouch.
	 */
	private Method mGetActionMethod;
	private boolean mGameIsPaused;
	private MyGreenTrottleService mGTService;
	private int mTargetAngle;

	/**
	 * Equals 180 divided by pi; a pitch of 0.5 radians becomes about 28.6 degrees.
	 */
	private static final float DEGREES_PER_RADIAN = 57.29578f;

	public GameInputController(SpaceCatActivity activity, XmlSceneController controller) {
		mContext = activity;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Restores the zoom saved by unload under the same key, defaulting to the medium position.
		mTargetZoom = prefs.getFloat("com.quabefen.spacecat.zoom", SpaceCatCameraController.ZOOM_POS_MEDIUM);
		mTouching = false;
		mController = controller;
		// Below SDK 8 the rotation is assumed to be ROTATION_90.
		if (Build.VERSION.SDK_INT < 8) {
			mRotation = Surface.ROTATION_90;
		} else {
			mRotation = OrientationTools.getRotation(activity);
		}

		Settings settings = new Settings(activity);
		mControlType = settings.getControlType();
		// The reverse control types invert the tilt direction
		if (mControlType == Settings.CONTROL_SENSORS_REVERSE || mControlType == Settings.CONTROL_SCREEN_REVERSE) {
			mSensorConversor = -1;
		} else {
			mSensorConversor = 1;
		}

		// The screen control types use on-screen controls, as does any device without a gyroscope
		if (mControlType == Settings.CONTROL_SCREEN || mControlType == Settings.CONTROL_SCREEN_REVERSE || !com.quabefen.spacecat.SpaceCat.hasGiroscope()) {
			mScreenControls = true;
			mScreenControlsManager = new ScreenControlsManager(activity.getApplicationContext(), mController);
		} else {
			registerListeners(activity);
			mScreenControls = false;
		}
		// Prefers getActionMasked, which strips the pointer index so ACTION_POINTER_UP compares
		// equal in onTouch, falling back to getAction. If neither is found the field stays null,
		// and onTouch then catches the failed call and treats the touch as a release.
		try {
			mGetActionMethod = MotionEvent.class.getMethod("getActionMasked");
		} catch (Exception e) {
			try {
				mGetActionMethod = MotionEvent.class.getMethod("getAction");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Hands this controller to the Green Throttle service; unload undoes this by passing
		// nulls.
		mGTService = activity.getGreenThrottleService();
		mGTService.setGameController(controller, this, activity);
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * The accelerometer feeds this object and the magnetic sensor feeds mMagneticChangesListener,
	 * both at the fastest delay.
	 */
	private void registerListeners(Activity activity) {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		sm.registerListener(mMagneticChangesListener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, mLastAccels, 0, 3);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Always returns true to consume the event, and does nothing while paused. Without a screen
	 * controls manager, any non-release action such as a down or move starts the engine, so each
	 * move calls startEngine again; up, pointer-up, outside and cancel stop it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean released = true;
		if (!mGameIsPaused) {
			int action = MotionEvent.ACTION_UP;
			try {
				action = ((Integer) mGetActionMethod.invoke(event));
			} catch (Exception e) {
			}
			released = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)
					|| (action == MotionEvent.ACTION_OUTSIDE) || (action == MotionEvent.ACTION_CANCEL);
			if (mScreenControlsManager != null) {
				mScreenControlsManager.onTouch(event, action, released);
			} else {
				if (released) {
					stopEngine();
				} else {
					startEngine();
				}
			}
		}
		return true;
	}

	protected void stopEngine() {
		mTouching = false;
		mController.onGameEvent(GameEvent.ENGINE_STOP_WORKING);
	}

	/**
	 * mTouching is set even when canStartMotor refuses, so isEngineEnabled still reports true in
	 * that case; the event is sent only when the controller allows it.
	 */
	protected void startEngine() {
		mTouching = true;
		if (mController.canStartMotor()) {
			mController.onGameEvent(GameEvent.ENGINE_START_WORKING);
		}
	}

	/**
	 * Sensors are only used outside screen-control mode, so only then are listeners re-registered
	 * and, in onPause, removed.
	 */
	public void onResume(Activity activity) {
		if (!mScreenControls) {
			registerListeners(activity);
		}
	}

	public void onPause(Activity activity) {
		if (!mScreenControls) {
			SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this);
			sm.unregisterListener(mMagneticChangesListener);
		}
	}

	/**
	 * Unregisters both listeners whatever the control mode, clears the service's controller and
	 * persists the current zoom for the next constructor.
	 */
	public void unload(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
		sm.unregisterListener(mMagneticChangesListener);
		mGTService.setGameController(null, null, context);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putFloat("com.quabefen.spacecat.zoom", mTargetZoom);
		editor.commit();
	}

	/**
	 * A connected controller with its engine active wins; otherwise the screen controls manager's
	 * flag is used if it exists, else the touch state.
	 */
	public boolean isEngineEnabled() {
		return mGTService.isConnected() && mGTService.isEngineActive() ? true
				: mScreenControlsManager != null ? mScreenControlsManager.mEngineActive : mTouching;
	}

	/**
	 * Sources are tried in order: paused gives 0, then the Green Throttle service, then screen
	 * controls, then the rotation matrix from the stored readings, and finally the raw
	 * accelerometer Y. In that last case a Y reading of 2 gives -10 with the normal multiplier.
	 * For ROTATION_0 the axes are remapped and the pitch negated, so that tilt in the same
	 * direction as the other rotations gives the same sign; elsewhere a pitch of -0.2 radians
	 * gives about -11.46 degrees, or 11.46 in reverse mode.
	 */
	public float getTargetAngle(long timeframe) {
		float angle = 0;
		if (mGameIsPaused) {
			angle = 0;
		} else if (mGTService.isConnected()) {
			mTargetAngle = mGTService.getTargetAngle(timeframe);
			angle = mTargetAngle * mSensorConversor;
		} else if(mScreenControls) {
			mTargetAngle = mScreenControlsManager.getTargetAngle(timeframe);
			angle = mTargetAngle * mSensorConversor;
		} else if (SensorManager.getRotationMatrix(mRotationMatrix, null, mLastAccels, mLastMagFields)) {
			if (mRotation == Surface.ROTATION_0) {
				SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);
				SensorManager.getOrientation(mRotationMatrix, mOrientation);

				angle = -mOrientation[1] * DEGREES_PER_RADIAN * mSensorConversor;
			} else {
				SensorManager.getOrientation(mRotationMatrix, mOrientation);
				angle = mOrientation[1] * DEGREES_PER_RADIAN * mSensorConversor;
			}
		} else {
			angle = -mLastAccels[1] * 5 * mSensorConversor;
		}
		return angle;
	}

	private SensorEventListener mMagneticChangesListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		public void onSensorChanged(SensorEvent event) {
			System.arraycopy(event.values, 0, mLastMagFields, 0, 3);
		}
	};

	/**
	 * Keys that act as the engine button, pressed in onKeyDown and released in onKeyUp.
	 */
	private static final int[] sSpaceShipKeyCodes = { KeyEvent.KEYCODE_MENU,
		KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A,
		KeyEvent.KEYCODE_DPAD_CENTER };

	/**
	 * Back and any key while paused are consumed without action. R1 zooms closer, L1 zooms
	 * farther, and left or right on the d-pad are only handled when on-screen controls are active;
	 * other keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && !mGameIsPaused) {
			if (contains(sSpaceShipKeyCodes, event.getKeyCode())) {
				if (mScreenControlsManager != null) {
					mScreenControlsManager.setPressingEngine(true);
				} else {
					startEngine();
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
				onRButtonPressed();
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1) {
				onLButtonPressed();
			} else {
				retVal = false;
				if (mScreenControlsManager != null) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
						mScreenControlsManager.setPressingRight(true);
						retVal = true;
					} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
						mScreenControlsManager.setPressingLeft(true);
						retVal = true;
					}
				}

			}
		}
		return retVal;
	}

	/**
	 * Steps from 200 to medium to 400 and stays at 400; any other value is left unchanged.
	 */
	private void zoomAway() {
		if (mTargetZoom == 200.0f) {
			mTargetZoom = SpaceCatCameraController.ZOOM_POS_MEDIUM;
		} else if (mTargetZoom == SpaceCatCameraController.ZOOM_POS_MEDIUM) {
			mTargetZoom = 400.0f;
		}
	}

	/**
	 * Mirror of zoomAway: steps from 400 to medium to 200 and stays at 200.
	 */
	private void zoomAhead() {
		if (mTargetZoom == 400.0f) {
			mTargetZoom = SpaceCatCameraController.ZOOM_POS_MEDIUM;
		} else if (mTargetZoom == SpaceCatCameraController.ZOOM_POS_MEDIUM) {
			mTargetZoom = 200.0f;
		}
	}

	/**
	 * Back is acted on only at ACTION_UP, so the press and release of one key trigger it once.
	 */
	public boolean onKeyPressed(KeyEvent event) {
		boolean retVal = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onBackKeyPressed();
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Back always goes straight to the controller. Engine and d-pad releases mirror onKeyDown;
	 * START acts as back; B is consumed; while paused, any other key goes to
	 * onKeyPressedDuringPause and is consumed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retVal = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mController.onBackPressed();
			return true;
		}
		if (contains(sSpaceShipKeyCodes, event.getKeyCode())) {
			if (mScreenControlsManager != null) {
				mScreenControlsManager.setPressingEngine(false);
			} else {
				stopEngine();
			}
			retVal = true;
		} else {
			if (mScreenControlsManager != null) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
					mScreenControlsManager.setPressingRight(false);
					return true;
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					mScreenControlsManager.setPressingLeft(false);
					return true;
				}
			}
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START
				|| event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackKeyPressed();
			return true;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
			retVal = true;
		}

		if (mGameIsPaused) {
			mController.onKeyPressedDuringPause(event.getKeyCode());
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Linear search that stops at the first matching key code; an empty array gives false.
	 */
	private boolean contains(int[] keyCodes, int keyCode) {
		boolean retVal = false;
		for (int keyCodeToCheck : keyCodes) {
			retVal = keyCodeToCheck == keyCode;
			if (retVal) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Clears the touch state so a held engine is not reported after pausing or resuming.
	 */
	public void pauseGame(boolean pause) {
		mGameIsPaused = pause;
		mTouching = false;
	}

	/**
	 * Cycles 200, medium, 400, then back to 200; any value outside those three jumps to 200.
	 */
	public void toggleZoom() {
		if (mTargetZoom == 200.0f) {
			mTargetZoom = SpaceCatCameraController.ZOOM_POS_MEDIUM;
		} else if (mTargetZoom == SpaceCatCameraController.ZOOM_POS_MEDIUM) {
			mTargetZoom = 400.0f;
		} else {
			mTargetZoom = 200.0f;
		}
	}

	public float getTargetZoom() {
		return mTargetZoom;
	}

	public void onSceneLoaded() {
		//Nothing
	}

	public void disable() {
		pauseGame(true);
	}

	/**
	 * Runs on the UI thread because it changes view visibility. The on-screen buttons are shown
	 * only in screen-control mode on a device with a touchscreen, but the manager receives the
	 * views either way.
	 */
	public void manageViews(final Activity parent) {
		parent.runOnUiThread(new Runnable() {
			public void run() {
				View left = parent.findViewById(R.id.on_screen_left);
				View right = parent.findViewById(R.id.on_screen_right);
				View power = parent.findViewById(R.id.on_screen_power);
				if (mScreenControls && hasTouchScreen()) {
					left.setVisibility(View.VISIBLE);
					right.setVisibility(View.VISIBLE);
					power.setVisibility(View.VISIBLE);
				} else {
					left.setVisibility(View.GONE);
					right.setVisibility(View.GONE);
					power.setVisibility(View.GONE);
				}
				if (mScreenControlsManager != null) {
					mScreenControlsManager.manageViews(left, right, power);
				}
			}
		});
	}

	protected boolean hasTouchScreen() {
		return com.quabefen.spacecat.SpaceCat.hasTouchScreen();
	}
	/**
	 * The menu navigation callbacks below have empty bodies, so those controller buttons have no
	 * effect during play.
	 */
	public void onRightPressed() {
	}

	public void onLeftPressed() {
	}

	public void onUpPressed() {
	}

	public void onDownPressed() {
	}

	public void onOkPressed() {
	}

	public void onBackKeyPressed() {
		mController.onBackPressed();
	}

	public void onTopButtonPressed() {
	}

	public void onBottomButtonPressed() {
	}

	public void onStartButtonPressed() {
		onBackKeyPressed();
	}

	/**
	 * Warns the player and pauses the controller so the game does not run on without input.
	 */
	public void onControlledDisconnected() {
		Toast.makeText(getContext(), R.string.controller_disconnected_message,
				Toast.LENGTH_LONG).show();
		mController.pause();
	}

	/**
	 * L1 from a controller moves the camera farther out, R1 closer in, matching onKeyDown.
	 */
	public void onLButtonPressed() {
		zoomAway();
	}

	public void onRButtonPressed() {
		zoomAhead();
	}
}
