package com.quabefen.spacecat.game.xml;

import com.quabefen.spacecat.game.behavior.ObjectBehavior;
import com.threed.jpct.CompositeObject3D;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a level's scene file: {@code <scene><object item="id" x="..." y="..."/>...</scene>}. Each
 * object is a copy of the prefab with that id (read before by {@link ItemsXmlReader}) with a
 * behaviour of its own, placed with its centre at x, y (jPCT axes: y grows downwards).
 */
public class SceneXmlReader extends DefaultHandler {
    private static final String TAG_OBJECT = "object";
    private static final String ATTR_ITEM = "item";
    private static final String ATTR_X = "x";
    private static final String ATTR_Y = "y";

    private HashMap<String, CompositeObject3D> mPrefabs;
    private ArrayList<CompositeObject3D> mLevelItems = new ArrayList<CompositeObject3D>();

    public SceneXmlReader(HashMap<String, CompositeObject3D> prefabs) {
        mPrefabs = prefabs;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TAG_OBJECT.equals(TexturesXmlReader.elementName(localName, qName))) {
            String id = attributes.getValue(ATTR_ITEM);
            CompositeObject3D prefab = mPrefabs.get(id);
            if (prefab == null) {
                throw new SAXException("no item " + id);
            }
            ObjectBehavior prefabBehavior = prefab.getBehavior();

            CompositeObject3D object = new CompositeObject3D(prefab);
            object.setName(id + "_" + mLevelItems.size());
            object.setBehavior(ItemsXmlReader.createBehavior(object, prefabBehavior.getController(),
                    prefabBehavior.getType(), id, prefab.getBehaviorName()));
            object.setPosition(Float.parseFloat(attributes.getValue(ATTR_X)),
                    Float.parseFloat(attributes.getValue(ATTR_Y)));
            mLevelItems.add(object);
        }
    }

    /**
     * The objects of the level, in the order of the file.
     */
    public ArrayList<CompositeObject3D> getLevelItems() {
        return mLevelItems;
    }
}
