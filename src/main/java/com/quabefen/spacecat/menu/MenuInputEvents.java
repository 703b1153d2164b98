/*
 * Key and gamepad callbacks a menu controller implements: d-pad moves, OK, top and bottom face
 * buttons, start, L and R shoulders, back, and controller disconnection.
 */
package com.quabefen.spacecat.menu;

public interface MenuInputEvents {
	public void onBackKeyPressed();

	public void onRightPressed();

	public void onLeftPressed();

	public void onUpPressed();

	public void onDownPressed();

	public void onOkPressed();

	public void onTopButtonPressed();

	public void onBottomButtonPressed();
	
	public void onStartButtonPressed();

	public void onControlledDisconnected();
	
	public void onRButtonPressed();
	
	public void onLButtonPressed();
}
