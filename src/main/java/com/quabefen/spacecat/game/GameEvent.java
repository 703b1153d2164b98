/*
 * Game events sent to the scene controller; shouldStopEngineSound marks the events after which the
 * engine sound should end.
 */
package com.quabefen.spacecat.game;

public enum GameEvent {
	LANDED_ON_PAD, LANDED_ON_END_PAD, CAT_DEAD, CAT_DEAD_COMPLETED, CAT_WINS, CAT_WINS_COMPLETED, MEDKIT_TAKEN, MOUSE_CAPTURED, ENGINE_OUT_OF_FUEL, ENGINE_START_WORKING, ENGINE_STOP_WORKING, CAT_HITS_OBJECT, GOAL_PAD_ON_SIGHT, FUEL_LOW, MEDKIT_ON_SIGHT, CAT_MOVES, LOW_MEMORY, CAT_ENTERS_AWARENESS_SPHERE, START_REFUELING, STOP_REFUELING, NAVIGATE_MENU;

	public boolean shouldStopEngineSound() {
		boolean stop;
		switch (this) {
		case ENGINE_STOP_WORKING:
		case ENGINE_OUT_OF_FUEL:
		case CAT_DEAD:
		case CAT_WINS:
			stop = true;
			break;
		// The _COMPLETED variants and every other event keep the engine sound running.
		default:
			stop = false;
			break;
		}
		return stop;
	}
}
