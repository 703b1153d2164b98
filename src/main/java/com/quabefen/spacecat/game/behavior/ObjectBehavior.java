package com.quabefen.spacecat.game.behavior;

import com.quabefen.spacecat.game.XmlSceneController;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.World;

import java.io.Serializable;

/**
 * What an item of the level is (its {@link ObjectType}) and what it does over time. The plain
 * behaviour does nothing by itself: walls, pads, mice, medkits, lasers and glass only sit where the
 * level puts them. Subclasses that move or animate return true from requiresUpdate().
 */
public class ObjectBehavior implements Serializable {
    private static final long serialVersionUID = 1L;

    private CompositeObject3D mParent;
    private XmlSceneController mController;
    private ObjectType mType;
    private String mId;

    public ObjectBehavior(CompositeObject3D parent, XmlSceneController controller, ObjectType type, String id) {
        mParent = parent;
        mController = controller;
        mType = type;
        mId = id;
    }

    public CompositeObject3D getParent() {
        return mParent;
    }

    public XmlSceneController getController() {
        return mController;
    }

    public ObjectType getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    /**
     * Advances the behaviour by the elapsed time. Only called while requiresUpdate() is true and
     * the object is loaded.
     * 
     * @return true if the object moved, so its place in the level has to be looked at again.
     */
    public boolean onUpdate(long updateTimestamp) {
        return false;
    }

    public boolean requiresUpdate() {
        return false;
    }

    /**
     * Builds what the behaviour adds to the world besides its object (particles, for example).
     */
    public void build(World world) {
    }

    public void addToWorld(World world) {
    }

    public void removeFromWorld(World world) {
    }

    /**
     * Called when the object is placed in the level, with the position of its centre.
     */
    public void setPosition(float posX, float posY, float posZ) {
    }
}
