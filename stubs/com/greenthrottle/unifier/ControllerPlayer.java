/*
 * Stand-in for the Green Throttle controller service's player slot: which controller sent an
 * event.
 */
package com.greenthrottle.unifier;

public enum ControllerPlayer {
	PLAYER_1, PLAYER_2, PLAYER_3, PLAYER_4
}
