// Stand-in for jPCT-AE's Camera (not the real engine): a position and three directions. It
// starts looking along +z with the screen's up along -y (jPCT's y grows downwards) and its
// right along +x.
package com.threed.jpct;

public class Camera {
    private final SimpleVector mPosition = new SimpleVector();
    private SimpleVector mDirection = new SimpleVector(0, 0, 1);
    private SimpleVector mUp = new SimpleVector(0, -1, 0);
    private SimpleVector mSide = new SimpleVector(1, 0, 0);

    public void setPosition(float x, float y, float z) {
        mPosition.set(x, y, z);
    }

    public SimpleVector getPosition() {
        return new SimpleVector(mPosition);
    }

    public SimpleVector getDirection() {
        return new SimpleVector(mDirection);
    }

    public SimpleVector getDirection(SimpleVector to) {
        to.set(mDirection);
        return to;
    }

    /** The screen's right in world space. */
    public SimpleVector getSideVector() {
        return new SimpleVector(mSide);
    }

    /** The screen's up in world space. */
    public SimpleVector getUpVector() {
        return new SimpleVector(mUp);
    }

    /** Turns the camera to face the point target, keeping the screen's up as near to -y as it can. */
    public void lookAt(SimpleVector target) {
        SimpleVector dir = new SimpleVector(target);
        dir.sub(mPosition);
        dir = dir.normalize();
        if (dir.equals(new SimpleVector())) {
            return;
        }
        SimpleVector side = dir.cross(new SimpleVector(0, -1, 0));
        if (side.equals(new SimpleVector())) {
            side = dir.cross(new SimpleVector(0, 0, 1));
        }
        mDirection = dir;
        mSide = side.normalize();
        mUp = mSide.cross(dir);
    }
}
