/*
 * Spins its parent object about X or Y by an angle proportional to the time passed to each update,
 * always reporting that it needs updates. It registers as a FAN object, which ObjectType treats as
 * solid.
 */
package com.quabefen.spacecat.game.behavior;

import com.quabefen.spacecat.game.XmlSceneController;
import com.threed.jpct.CompositeObject3D;

public class RotatingBehavior extends ObjectBehavior {
    public static final float DAMAGE_PER_ITERATION = 1.0f;
    
    public static final String X_SLOW = "rotateXSlow";
    public static final String X_FAST = "rotateXFast";
    public static final String Y_SLOW = "rotateYSlow";
    public static final String Y_FAST = "rotateYFast";
    private static final float ROTATE_STEP = 0.0007f;
    private static final long serialVersionUID = 1L;
    
    private CompositeObject3D mParent;
    private float mRotateStep;
    private RotatingAxis mAxis;
    
    public RotatingBehavior(CompositeObject3D parent, XmlSceneController controller, String id, 
            RotatingAxis axis, RotatingSpeed speed) {
        super(parent, controller, ObjectType.FAN, id);
        mParent = parent;
        
        if(speed == RotatingSpeed.Fast) {
            // Fast spins seven times the base step, 0.0049 per time unit instead of 0.0007.
            mRotateStep = ROTATE_STEP * 7;
        } else {
            mRotateStep = ROTATE_STEP;
        }
        
        mAxis = axis;
    }
    
    public enum RotatingAxis {
        X, Y
    }
    
    public enum RotatingSpeed {
        Slow, Fast
    }

    @Override
    public boolean onUpdate (long updateTimestamp) {
        if(mAxis == RotatingAxis.X) {
            // For example, a slow rotation updated with 20 turns by 0.014, so the spin rate does
            // not depend on how often updates come.
            mParent.rotateX(mRotateStep * updateTimestamp);
        } else {
            mParent.rotateY(mRotateStep * updateTimestamp);
        }
        return false;
    }

    @Override
    public boolean requiresUpdate () {
        return true;
    }
}
