/*
 * Stand-in for the Green Throttle controller API's event codes: the buttons, pad directions and
 * left stick (as a pad) that the game reads.
 */
package com.greenthrottle.gcs.api;

public class ControllerEvent {

	public enum CommonCodes {
		DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
		LEFT_ANALOG_AS_DPAD_UP, LEFT_ANALOG_AS_DPAD_DOWN, LEFT_ANALOG_AS_DPAD_LEFT, LEFT_ANALOG_AS_DPAD_RIGHT,
		A_BUTTON, B_BUTTON, X_BUTTON, Y_BUTTON, L1_BUTTON, R1_BUTTON, START_BUTTON, BACK_BUTTON
	}
}
