// Stand-in for jPCT-AE's World (not the real engine): the objects of a scene by id, and its
// camera. Nothing is rendered; checkCollision casts a ray against the objects' world-space boxes.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class World {
    final ArrayList<Object3D> mObjects = new ArrayList<Object3D>();
    private final Camera mCamera = new Camera();
    private final int[] mAmbientLight = new int[3];

    public int addObject(Object3D obj) {
        mObjects.add(obj);
        obj.mWorld = this;
        return obj.mId;
    }

    public void removeObject(Object3D obj) {
        if (mObjects.remove(obj) && obj.mWorld == this) {
            obj.mWorld = null;
        }
    }

    public void removeAllObjects() {
        while (!mObjects.isEmpty()) {
            removeObject(mObjects.get(mObjects.size() - 1));
        }
    }

    /** The object with this id, or null if it is not in this world. */
    public Object3D getObject(int id) {
        for (Object3D o : mObjects) {
            if (o.mId == id) {
                return o;
            }
        }
        return null;
    }

    /** The objects of the world as they are now (later changes do not show in it). */
    public Enumeration<Object3D> getObjects() {
        return Collections.enumeration(new ArrayList<Object3D>(mObjects));
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setAmbientLight(int r, int g, int b) {
        mAmbientLight[0] = r;
        mAmbientLight[1] = g;
        mAmbientLight[2] = b;
    }

    public void buildAllObjects() {
        for (Object3D o : mObjects) {
            o.build();
        }
    }

    /** Nothing is rendered here. */
    public void renderScene(FrameBuffer buffer) {
    }

    /** Nothing is drawn here. */
    public void draw(FrameBuffer buffer) {
    }

    /**
     * The id of the nearest visible object with COLLISION_CHECK_OTHERS whose world-space box the
     * ray from org along dir (of length 1) meets within step, or Object3D.NO_OBJECT.
     */
    public int checkCollision(SimpleVector org, SimpleVector dir, float step) {
        int hit = Object3D.NO_OBJECT;
        float nearest = step;
        for (Object3D o : mObjects) {
            float[] b = o.isCollidable() ? o.getWorldBounds() : null;
            float t = b == null ? -1 : rayHitsBox(b, org, dir);
            if (t >= 0 && t <= nearest) {
                nearest = t;
                hit = o.mId;
            }
        }
        return hit;
    }

    /** Distance along the ray to the box (0 if org is inside), or -1 if the ray misses it. */
    private static float rayHitsBox(float[] b, SimpleVector org, SimpleVector dir) {
        float[] o = {org.x, org.y, org.z}, d = {dir.x, dir.y, dir.z};
        float near = 0, far = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (o[i] < b[i * 2] || o[i] > b[i * 2 + 1]) {
                    return -1;
                }
            } else {
                float t1 = (b[i * 2] - o[i]) / d[i], t2 = (b[i * 2 + 1] - o[i]) / d[i];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
        }
        return near <= far ? near : -1;
    }
}
