/*
 * Stand-in for the Green Throttle controller service (the console's game controller). It acts as
 * the device: BindService and UnbindService are recorded, and the send* methods deliver what a
 * controller would send (buttons, analog sticks, controller and service connection) to the
 * callbacks while the service is bound. Tests call them, and the start command's GT: steps call
 * sendButtonAction and sendControllerAction.
 */
package com.greenthrottle.unifier;

import android.app.Activity;

import com.greenthrottle.gcs.api.ControllerEvent;

public abstract class GreenThrottleService {

	private boolean mBound;

	public void BindService(Activity a) {
		mBound = true;
	}

	public void UnbindService(Activity a) {
		mBound = false;
	}

	public boolean isBound() {
		return mBound;
	}

	public void sendButtonAction(ControllerPlayer player, ControllerEvent.CommonCodes keycode, boolean pressed) {
		if (mBound) {
			ButtonAction(player, keycode, pressed);
		}
	}

	public void sendAnalogEvent(ControllerPlayer player, ControllerEvent.CommonCodes code, float x, float y) {
		if (mBound) {
			AnalogEvent(player, code, x, y);
		}
	}

	public void sendControllerAction(ControllerPlayer player, boolean connected) {
		if (mBound) {
			ControllerAction(player, connected);
		}
	}

	public void sendServiceStatus(boolean connected) {
		if (mBound) {
			ServiceStatus(connected);
		}
	}

	protected abstract void ButtonAction(ControllerPlayer player, ControllerEvent.CommonCodes keycode, boolean pressed);

	protected abstract void AnalogEvent(ControllerPlayer player, ControllerEvent.CommonCodes code, float x, float y);

	protected abstract void ControllerAction(ControllerPlayer player, boolean connected);

	protected abstract void ServiceStatus(boolean connected);
}
