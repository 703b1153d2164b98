/*
 * Turns touches, key releases and gamepad buttons into calls on a MainMenuSceneController for a 3D
 * menu. A touch is mapped to normalized screen coordinates, turned into a ray from the world
 * camera, and collision-tested to find the menu object under the finger. One field tracks that
 * object from press to release. The constructor registers the scene controller with the activity's
 * controller service and unload clears it, so the two are paired.
 */
package com.quabefen.spacecat.menu;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quabefen.spacecat.InputController;
import com.quabefen.spacecat.MyGreenTrottleService;
import com.quabefen.spacecat.SpaceCatActivity;
import com.threed.jpct.Camera;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

public class MainMenuInputController extends InputController
{
	/**
	 * Gamepad A acts as the bottom menu button and Y as the top one; both serve as switch labels
	 * in onKeyDown, so they must stay compile-time constants.
	 */
	public static final int KECODE_BOTTOM_BUTTON = KeyEvent.KEYCODE_BUTTON_A;
	public static final int KECODE_TOP_BUTTON = KeyEvent.KEYCODE_BUTTON_Y;
	
	private MainMenuSceneController mController;
	/**
	 * Object id pressed on ACTION_DOWN, or NO_OBJECT; it is kept until ACTION_UP selects it or a
	 * move off it clears it.
	 */
	private int mLastMenuSelected;
	private MyGreenTrottleService mGTController;
	
	
	public MainMenuInputController(SpaceCatActivity act, MainMenuSceneController controller)
	{
		mController = controller;
		mGTController = act.getGreenThrottleService();
		mGTController.setMenuController(controller);
	}


	
	@Override
	public void unload(Context c)
	{
		super.unload(c);
		// Without this the service would keep dispatching to a menu that has been unloaded.
		mGTController.setMenuController(null);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        float normalizedX;
        float normalizedY;
                
        // View aspect ratio. Touches map to -1..1 and are scaled by it. On an 800x480 view aspectRatio is
        // about 1.667, so a touch at x=800 gives normalizedX of about 0.6.
        float aspectRatio = v.getWidth() * (1.0f / v.getHeight());  
        // In portrait only X is scaled by aspectRatio. In landscape both axes are divided by it
        // and Y a second time, so on 800x480 a touch at the bottom edge gives normalizedY of about
        // 1/1.667/1.667 = 0.36.
        if (v.getWidth() < v.getHeight() ) {
                normalizedX = (aspectRatio) * ((2 * event.getX() / v.getWidth()) - 1);
                normalizedY = ((2 * event.getY() / v.getHeight()) - 1);
        } else {
                normalizedX = (((2 * event.getX() / v.getWidth()) - 1) / aspectRatio);
                normalizedY = ((((2 * event.getY() / v.getHeight()) - 1) / aspectRatio) / aspectRatio);
        }
        
		World world = mController.getWorld();
        Camera cam = world.getCamera();
        
        // Build a picking ray from the camera through the touched point
        SimpleVector dir;        
        dir =new SimpleVector(cam.getDirection());
        dir.normalize();
                        
        SimpleVector temp = new SimpleVector(cam.getSideVector());
        temp.scalarMul(normalizedX);        
        SimpleVector temp2 = new SimpleVector(cam.getUpVector());
        // Screen Y grows downward, so it is negated to move along the camera's up vector.
        temp2.scalarMul(-1.0f*normalizedY);
        dir.add(temp);
        dir.add(temp2);        
        // Returns the id of the first object hit within 600 units along the ray, or NO_OBJECT.
        int clicked = world.checkCollision(cam.getPosition(), dir.normalize(), 600);
        
        // NO_OBJECT means the ray hit no object. The item from ACTION_DOWN is the one selected on
        // ACTION_UP; NO_OBJECT is recorded too, so releasing after touching empty space selects
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	if (clicked != Object3D.NO_OBJECT)
        	{
        		mController.onTouchDown(clicked);
        	}
        	mLastMenuSelected = clicked;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
        	if (mLastMenuSelected != Object3D.NO_OBJECT)
        	{
        		mController.onMenuItemSelected(mLastMenuSelected);       		
        		mLastMenuSelected = Object3D.NO_OBJECT;
        	}
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
        	// Sliding off the pressed object sends onTouchOut and drops it, so a later release
        	// selects nothing; sliding onto another object does not pick it.
        	if (clicked != mLastMenuSelected)
        	{
        		if (mLastMenuSelected != Object3D.NO_OBJECT)
        		{
        			mController.onTouchOut(mLastMenuSelected);
        		}
        		mLastMenuSelected = Object3D.NO_OBJECT;
        	}
        }
        
        // Every touch is reported as consumed.
        return true;
	}
	
	@Override
	public boolean onKeyPressed(KeyEvent keyEvent)
	{
		boolean ret = true;
		// Back and gamepad B both act only on release; other keys return false so the caller can
		// handle them.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP)
		{
			mController.onBackKeyPressed();
		}
		else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B && keyEvent.getAction() == KeyEvent.ACTION_UP)
		{
			mController.onBackKeyPressed();
		}
		else
		{
			ret = false;
		}
		
		
		return ret;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{

		Log.e("onKeyDown", "" + keyEvent.getKeyCode());
		// Back is left unhandled on key down; onKeyPressed acts on its release.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;
		
		if (mController == null) return false;
		switch (keyEvent.getKeyCode())
		{
		case KeyEvent.KEYCODE_DPAD_UP:
			mController.onUpPressed();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mController.onDownPressed();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mController.onLeftPressed();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mController.onRightPressed();
			break;
		// Start is consumed with no action.
		case KeyEvent.KEYCODE_BUTTON_START:
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KECODE_BOTTOM_BUTTON:
			mController.onBottomButtonPressed();
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			mController.onLButtonPressed();
			// L1 and R1 notify the controller but report the key as unhandled.
			return false;
		case KeyEvent.KEYCODE_BUTTON_X:
			mController.onOkPressed();
			break;
		case KECODE_TOP_BUTTON:
			mController.onTopButtonPressed();
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			mController.onRButtonPressed();
			return false;
		default:
			return false;
		}
		return true;
	}


	/**
	 * Reports whether the service sees an external controller connected.
	 */
	public boolean isUsingExtenalController() {
		return mGTController.isConnected();
	}

}
