package com.quabefen.spacecat.game.behavior;

import com.quabefen.spacecat.game.XmlSceneController;
import com.threed.jpct.CompositeObject3D;

/**
 * A solid platform that slides up and down around the place the level puts it, turning back at
 * RANGE / 2 above and below it. It registers as SLIDER; the cat riding it takes its current speed.
 */
public class SlidingBehavior extends ObjectBehavior {
    public static final String SLIDE_SLOW = "slideSlow";
    public static final String SLIDE_FAST = "slideFast";

    /**
     * Distance between the two turning points.
     */
    private static final float RANGE = 120f;
    /**
     * Distance per time unit of a slow slider: 0.05 in an update of 25.
     */
    private static final float SLIDE_STEP = 0.002f;
    private static final long serialVersionUID = 1L;

    private CompositeObject3D mParent;
    private float mSlideStep;
    /**
     * 1 while moving down (y grows), -1 while moving up.
     */
    private int mDirection = 1;
    /**
     * Offset from the placed position, between -RANGE / 2 and RANGE / 2.
     */
    private float mOffset;
    private float mCurrentSpeed;

    public SlidingBehavior(CompositeObject3D parent, XmlSceneController controller, String id, SlidingSpeed speed) {
        super(parent, controller, ObjectType.SLIDER, id);
        mParent = parent;

        if (speed == SlidingSpeed.Fast) {
            // Fast slides three times faster, 0.15 in an update of 25.
            mSlideStep = SLIDE_STEP * 3;
        } else {
            mSlideStep = SLIDE_STEP;
        }
    }

    public enum SlidingSpeed {
        Slow, Fast
    }

    /**
     * The distance the slider moved in its last update, positive downwards, so it is in the same
     * units as the cat's speed.
     */
    public float getCurrentSpeed() {
        return mCurrentSpeed;
    }

    @Override
    public boolean onUpdate(long updateTimestamp) {
        float step = mDirection * mSlideStep * updateTimestamp;
        float offset = mOffset + step;
        // At a turning point the slider stops there and goes the other way from the next update.
        if (offset > RANGE / 2) {
            offset = RANGE / 2;
            mDirection = -1;
        } else if (offset < -RANGE / 2) {
            offset = -RANGE / 2;
            mDirection = 1;
        }
        mCurrentSpeed = offset - mOffset;
        mOffset = offset;
        mParent.translate(0, mCurrentSpeed, 0);
        return mCurrentSpeed != 0;
    }

    @Override
    public boolean requiresUpdate() {
        return true;
    }
}
