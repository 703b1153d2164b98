/*
 * The three kinds of in-game dialog: pause, game over and success.
 */
package com.quabefen.spacecat.dialogs;

public enum DialogType {
	PAUSE, GAME_OVER, SUCCESS
}
