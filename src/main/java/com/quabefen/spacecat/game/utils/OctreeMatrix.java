package com.quabefen.spacecat.game.utils;

import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.game.behavior.ObjectBehavior;
import com.quabefen.spacecat.game.behavior.ObjectType;
import com.quabefen.spacecat.game.xml.ItemsXmlReader;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a level in a grid of square cells on the x/y plane. Only the items of the cells
 * around the cat are in the world; collisions are tested against the items of the cells a sphere
 * touches, box by box (width by height around each item's centre, ItemsXmlReader.ITEM_DEPTH deep).
 */
public class OctreeMatrix {
    /**
     * Side of a cell, before the level's size multiplier.
     */
    private static final float CELL_SIZE = 400f;
    /**
     * How many cells on each side of the cat's cell are loaded.
     */
    private static final int LOAD_DISTANCE = 2;
    /**
     * How near the cat has to come to a medkit or the goal pad to see it.
     */
    private static final float SIGHT_DISTANCE = 300f;
    /**
     * How near the cat has to come to a laser or a fan to be aware of it.
     */
    private static final float AWARENESS_DISTANCE = 120f;

    /**
     * An item and where it is in the grid.
     */
    private static class Entry {
        CompositeObject3D item;
        ObjectBehavior behavior;
        int minColumn, maxColumn, minRow, maxRow;
        boolean loaded;
        boolean built;
        /**
         * Caught (a mouse) or taken (a medkit): no longer part of the level.
         */
        boolean gone;
        /**
         * The cat came near it and it was told.
         */
        boolean noticed;
        int loadStamp;
        int collisionStamp;
    }

    private World mWorld;
    private XmlSceneController mController;
    private float mCellSize;
    private float mMinX;
    private float mMinY;
    private int mColumns;
    private int mRows;
    private ArrayList<ArrayList<Entry>> mCells = new ArrayList<ArrayList<Entry>>();
    private ArrayList<Entry> mEntries = new ArrayList<Entry>();
    private ArrayList<Entry> mUpdatable = new ArrayList<Entry>();
    private ArrayList<Entry> mNoticeable = new ArrayList<Entry>();
    private ArrayList<Entry> mHits = new ArrayList<Entry>();
    private int mLoadStamp;
    private int mCollisionStamp;
    private int mCatColumn = Integer.MIN_VALUE;
    private int mCatRow = Integer.MIN_VALUE;

    public OctreeMatrix(List<CompositeObject3D> items, World world, float sizeMultiplier) {
        mWorld = world;
        mCellSize = CELL_SIZE * sizeMultiplier;

        float maxX = 0, maxY = 0;
        for (int i = 0; i < items.size(); i++) {
            CompositeObject3D item = items.get(i);
            float left = item.getX() - item.getWidth() / 2;
            float top = item.getY() - item.getHeight() / 2;
            float right = item.getX() + item.getWidth() / 2;
            float bottom = item.getY() + item.getHeight() / 2;
            if (i == 0 || left < mMinX) mMinX = left;
            if (i == 0 || top < mMinY) mMinY = top;
            if (i == 0 || right > maxX) maxX = right;
            if (i == 0 || bottom > maxY) maxY = bottom;
        }
        if (!items.isEmpty()) {
            mColumns = (int) ((maxX - mMinX) / mCellSize) + 1;
            mRows = (int) ((maxY - mMinY) / mCellSize) + 1;
            mController = items.get(0).getBehavior().getController();
        }
        for (int i = 0; i < mColumns * mRows; i++) {
            mCells.add(new ArrayList<Entry>());
        }

        for (CompositeObject3D item : items) {
            Entry entry = new Entry();
            entry.item = item;
            entry.behavior = item.getBehavior();
            mEntries.add(entry);
            addToCells(entry);
            if (entry.behavior.requiresUpdate()) {
                mUpdatable.add(entry);
            }
            switch (entry.behavior.getType()) {
                case MEDKIT:
                case GOAL_PAD:
                case LASER:
                case FAN:
                    mNoticeable.add(entry);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts into the world the items of the cells near the point (x, y), and takes out of it those
     * no longer near.
     */
    public void loadAround(float x, float y) {
        mCatColumn = column(x);
        mCatRow = row(y);

        mLoadStamp++;
        int firstColumn = Math.max(mCatColumn - LOAD_DISTANCE, 0);
        int lastColumn = Math.min(mCatColumn + LOAD_DISTANCE, mColumns - 1);
        int firstRow = Math.max(mCatRow - LOAD_DISTANCE, 0);
        int lastRow = Math.min(mCatRow + LOAD_DISTANCE, mRows - 1);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstColumn; c <= lastColumn; c++) {
                for (Entry entry : mCells.get(r * mColumns + c)) {
                    entry.loadStamp = mLoadStamp;
                }
            }
        }

        for (Entry entry : mEntries) {
            boolean near = entry.loadStamp == mLoadStamp && !entry.gone;
            if (near && !entry.loaded) {
                load(entry);
            } else if (!near && entry.loaded) {
                unload(entry);
            }
        }
    }

    /**
     * Keeps the cells around the cat loaded, updates the loaded items whose behaviour requires it
     * and tells the controller when the cat first comes near a medkit, the goal pad, a laser or a
     * fan.
     */
    public void onUpdate(SimpleVector catPosition, long updateTimestamp) {
        if (column(catPosition.x) != mCatColumn || row(catPosition.y) != mCatRow) {
            loadAround(catPosition.x, catPosition.y);
        }

        for (int i = 0; i < mUpdatable.size(); i++) {
            Entry entry = mUpdatable.get(i);
            if (entry.loaded && entry.behavior.onUpdate(updateTimestamp)) {
                // It moved: it may now be in other cells.
                removeFromCells(entry);
                addToCells(entry);
            }
        }

        for (int i = 0; i < mNoticeable.size(); i++) {
            Entry entry = mNoticeable.get(i);
            if (entry.loaded && !entry.noticed) {
                ObjectType type = entry.behavior.getType();
                float distance = (type == ObjectType.LASER || type == ObjectType.FAN) ? AWARENESS_DISTANCE : SIGHT_DISTANCE;
                if (distanceSquared(entry, catPosition) < distance * distance) {
                    entry.noticed = true;
                    switch (type) {
                        case MEDKIT:
                            mController.onGameEvent(GameEvent.MEDKIT_ON_SIGHT);
                            break;
                        case GOAL_PAD:
                            mController.onGameEvent(GameEvent.GOAL_PAD_ON_SIGHT);
                            break;
                        default:
                            mController.onGameEvent(GameEvent.CAT_ENTERS_AWARENESS_SPHERE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tests a sphere against the boxes of the items. For the cat (self null) each item hit is
     * reported to the controller, and a mouse or a medkit hit leaves the level.
     * 
     * @param self the object testing, which is never hit by itself; null for the cat
     * @return whether any item was hit, solid or not
     */
    public boolean calculateCollision(SimpleVector org, float radius, Object3D self) {
        int firstColumn = Math.max(column(org.x - radius), 0);
        int lastColumn = Math.min(column(org.x + radius), mColumns - 1);
        int firstRow = Math.max(row(org.y - radius), 0);
        int lastRow = Math.min(row(org.y + radius), mRows - 1);

        mCollisionStamp++;
        mHits.clear();
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstColumn; c <= lastColumn; c++) {
                ArrayList<Entry> cell = mCells.get(r * mColumns + c);
                for (int i = 0; i < cell.size(); i++) {
                    Entry entry = cell.get(i);
                    // An item in several cells is tested once.
                    if (entry.collisionStamp == mCollisionStamp) {
                        continue;
                    }
                    entry.collisionStamp = mCollisionStamp;
                    if (!entry.gone && entry.item != self && distanceSquared(entry, org) < radius * radius) {
                        mHits.add(entry);
                    }
                }
            }
        }

        boolean collided = !mHits.isEmpty();
        if (self == null) {
            for (int i = 0; i < mHits.size(); i++) {
                Entry entry = mHits.get(i);
                ObjectType type = entry.behavior.getType();
                if (type == ObjectType.MOUSE || type == ObjectType.MEDKIT) {
                    removeFromLevel(entry);
                }
                mController.onCatHitsObject(type, entry.item);
            }
        }
        return collided;
    }

    /**
     * Forgets every item. The world is emptied by the scene.
     */
    public void clear() {
        mCells.clear();
        mEntries.clear();
        mUpdatable.clear();
        mNoticeable.clear();
        mHits.clear();
        mColumns = 0;
        mRows = 0;
    }

    private void load(Entry entry) {
        mWorld.addObject(entry.item);
        if (!entry.built) {
            entry.item.build();
            entry.behavior.build(mWorld);
            entry.built = true;
        }
        entry.behavior.addToWorld(mWorld);
        entry.loaded = true;
    }

    private void unload(Entry entry) {
        mWorld.removeObject(entry.item);
        entry.behavior.removeFromWorld(mWorld);
        entry.loaded = false;
    }

    private void removeFromLevel(Entry entry) {
        entry.gone = true;
        if (entry.loaded) {
            unload(entry);
        }
        removeFromCells(entry);
    }

    private void addToCells(Entry entry) {
        CompositeObject3D item = entry.item;
        entry.minColumn = Math.max(column(item.getX() - item.getWidth() / 2), 0);
        entry.maxColumn = Math.min(column(item.getX() + item.getWidth() / 2), mColumns - 1);
        entry.minRow = Math.max(row(item.getY() - item.getHeight() / 2), 0);
        entry.maxRow = Math.min(row(item.getY() + item.getHeight() / 2), mRows - 1);
        for (int r = entry.minRow; r <= entry.maxRow; r++) {
            for (int c = entry.minColumn; c <= entry.maxColumn; c++) {
                mCells.get(r * mColumns + c).add(entry);
            }
        }
    }

    private void removeFromCells(Entry entry) {
        for (int r = entry.minRow; r <= entry.maxRow; r++) {
            for (int c = entry.minColumn; c <= entry.maxColumn; c++) {
                mCells.get(r * mColumns + c).remove(entry);
            }
        }
    }

    private int column(float x) {
        return (int) Math.floor((x - mMinX) / mCellSize);
    }

    private int row(float y) {
        return (int) Math.floor((y - mMinY) / mCellSize);
    }

    /**
     * The square of the distance from a point to the box of an item (0 inside it).
     */
    private static float distanceSquared(Entry entry, SimpleVector point) {
        CompositeObject3D item = entry.item;
        float dx = Math.max(Math.abs(point.x - item.getX()) - item.getWidth() / 2, 0);
        float dy = Math.max(Math.abs(point.y - item.getY()) - item.getHeight() / 2, 0);
        float dz = Math.max(Math.abs(point.z - item.getZ()) - ItemsXmlReader.ITEM_DEPTH / 2, 0);
        return dx * dx + dy * dy + dz * dz;
    }
}
