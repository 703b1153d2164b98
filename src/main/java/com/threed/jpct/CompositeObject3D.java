package com.threed.jpct;

import com.quabefen.spacecat.game.behavior.ObjectBehavior;

/**
 * The game's own object (not part of jPCT): an item of the level, an Object3D that holds the
 * {@link ObjectBehavior} telling what it is and what it does. Its box for collisions is width by
 * height around its translation, whatever its mesh looks like.
 */
public class CompositeObject3D extends Object3D {
    private static final long serialVersionUID = 1L;

    private ObjectBehavior mBehavior;
    private float mWidth;
    private float mHeight;
    private String mTexture;
    private String mBehaviorName;
    private SimpleVector mTmp = new SimpleVector();

    /**
     * A prefab made from the shape given; the mesh is shared with it.
     * 
     * @param texture the name of the texture in the TextureManager, or null
     * @param behaviorName the behaviour constant of the item, or null for a plain behaviour
     */
    public CompositeObject3D(Object3D shape, float width, float height, String texture, String behaviorName) {
        super(shape, true);
        mWidth = width;
        mHeight = height;
        mTexture = texture;
        mBehaviorName = behaviorName;
        if (texture != null) {
            setTexture(texture);
        }
    }

    /**
     * A copy of a prefab, sharing its mesh. It has no behaviour until one is set.
     */
    public CompositeObject3D(CompositeObject3D prefab) {
        this(prefab, prefab.mWidth, prefab.mHeight, prefab.mTexture, prefab.mBehaviorName);
    }

    public ObjectBehavior getBehavior() {
        return mBehavior;
    }

    public void setBehavior(ObjectBehavior behavior) {
        mBehavior = behavior;
    }

    public String getBehaviorName() {
        return mBehaviorName;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    /**
     * The x of the centre of the object in the world.
     */
    public float getX() {
        return getTranslation(mTmp).x;
    }

    public float getY() {
        return getTranslation(mTmp).y;
    }

    public float getZ() {
        return getTranslation(mTmp).z;
    }

    /**
     * Puts the centre of the object at x, y (z 0) and tells its behaviour.
     */
    public void setPosition(float x, float y) {
        clearTranslation();
        translate(x, y, 0);
        mBehavior.setPosition(x, y, 0);
    }
}
