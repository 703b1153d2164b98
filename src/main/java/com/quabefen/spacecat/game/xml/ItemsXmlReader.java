package com.quabefen.spacecat.game.xml;

import android.content.Context;

import com.quabefen.spacecat.game.XMLScene;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.game.behavior.AirStreamBehavior;
import com.quabefen.spacecat.game.behavior.AirStreamBehavior.AirStreamSpeed;
import com.quabefen.spacecat.game.behavior.AirStreamBehavior.AirStreamType;
import com.quabefen.spacecat.game.behavior.ObjectBehavior;
import com.quabefen.spacecat.game.behavior.ObjectType;
import com.quabefen.spacecat.game.behavior.RotatingBehavior;
import com.quabefen.spacecat.game.behavior.RotatingBehavior.RotatingAxis;
import com.quabefen.spacecat.game.behavior.RotatingBehavior.RotatingSpeed;
import com.quabefen.spacecat.game.behavior.SlidingBehavior;
import com.quabefen.spacecat.game.behavior.SlidingBehavior.SlidingSpeed;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Reads a level's items file (the prefabs):
 * {@code <items><item id="..." type="ObjectType name" texture="..." width="..." height="..."
 * [model="raw 3ds name"] [behavior="rotateXSlow|airUpFast|slideSlow|..."]/>...</items>}. Each item
 * becomes one {@link CompositeObject3D} in the map, under its id: the model if one is given, else a
 * box of width by height, with the behaviour its constant names (a plain one without).
 */
public class ItemsXmlReader extends DefaultHandler {
    private static final String TAG_ITEM = "item";
    private static final String ATTR_ID = "id";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_TEXTURE = "texture";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_MODEL = "model";
    private static final String ATTR_BEHAVIOR = "behavior";

    /**
     * How deep (along z) the boxes of the items are. The level is flat: everything is at z 0.
     */
    public static final float ITEM_DEPTH = 80f;

    private Context mContext;
    private XmlSceneController mController;
    private HashMap<String, CompositeObject3D> mItems;

    /**
     * @param world the world the level is built in; the prefabs themselves never go into it, only
     * their copies, when the octrees load them.
     */
    public ItemsXmlReader(Context context, World world, XmlSceneController controller, HashMap<String, CompositeObject3D> items) {
        mContext = context;
        mController = controller;
        mItems = items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TAG_ITEM.equals(TexturesXmlReader.elementName(localName, qName))) {
            String id = attributes.getValue(ATTR_ID);
            ObjectType type = ObjectType.valueOf(attributes.getValue(ATTR_TYPE));
            float width = Float.parseFloat(attributes.getValue(ATTR_WIDTH));
            float height = Float.parseFloat(attributes.getValue(ATTR_HEIGHT));
            String model = attributes.getValue(ATTR_MODEL);
            String behavior = attributes.getValue(ATTR_BEHAVIOR);

            Object3D shape;
            if (model != null) {
                try {
                    Object3D[] parts = Loader.load3DS(XMLScene.openInputStream(mContext, model, "3ds"), 1f);
                    shape = parts.length == 1 ? parts[0] : Object3D.mergeAll(parts);
                } catch (FileNotFoundException e) {
                    throw new SAXException("item " + id + ": no model " + model, e);
                }
            } else {
                shape = createBox(width, height, ITEM_DEPTH);
            }

            CompositeObject3D item = new CompositeObject3D(shape, width, height, attributes.getValue(ATTR_TEXTURE), behavior);
            item.setBehavior(createBehavior(item, mController, type, id, behavior));
            mItems.put(id, item);
        }
    }

    /**
     * Makes the behaviour an item's constant names: rotate* a {@link RotatingBehavior}, air* an
     * {@link AirStreamBehavior}, slide* a {@link SlidingBehavior}; null or anything else a plain
     * {@link ObjectBehavior} of the given type.
     */
    public static ObjectBehavior createBehavior(CompositeObject3D parent, XmlSceneController controller, ObjectType type,
            String id, String behavior) {
        if (behavior == null) {
            return new ObjectBehavior(parent, controller, type, id);
        }
        switch (behavior) {
            case RotatingBehavior.X_SLOW:
                return new RotatingBehavior(parent, controller, id, RotatingAxis.X, RotatingSpeed.Slow);
            case RotatingBehavior.X_FAST:
                return new RotatingBehavior(parent, controller, id, RotatingAxis.X, RotatingSpeed.Fast);
            case RotatingBehavior.Y_SLOW:
                return new RotatingBehavior(parent, controller, id, RotatingAxis.Y, RotatingSpeed.Slow);
            case RotatingBehavior.Y_FAST:
                return new RotatingBehavior(parent, controller, id, RotatingAxis.Y, RotatingSpeed.Fast);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_UP_SLOW:
                return createAirStream(parent, controller, id, AirStreamType.UP, AirStreamSpeed.SLOW);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_UP_FAST:
                return createAirStream(parent, controller, id, AirStreamType.UP, AirStreamSpeed.FAST);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_DOWN_SLOW:
                return createAirStream(parent, controller, id, AirStreamType.DOWN, AirStreamSpeed.SLOW);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_DOWN_FAST:
                return createAirStream(parent, controller, id, AirStreamType.DOWN, AirStreamSpeed.FAST);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_LEFT_SLOW:
                return createAirStream(parent, controller, id, AirStreamType.LEFT, AirStreamSpeed.SLOW);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_LEFT_FAST:
                return createAirStream(parent, controller, id, AirStreamType.LEFT, AirStreamSpeed.FAST);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_RIGHT_SLOW:
                return createAirStream(parent, controller, id, AirStreamType.RIGHT, AirStreamSpeed.SLOW);
            case AirStreamBehavior.BEHAVIOR_AIRSTREAM_RIGHT_FAST:
                return createAirStream(parent, controller, id, AirStreamType.RIGHT, AirStreamSpeed.FAST);
            case SlidingBehavior.SLIDE_SLOW:
                return new SlidingBehavior(parent, controller, id, SlidingSpeed.Slow);
            case SlidingBehavior.SLIDE_FAST:
                return new SlidingBehavior(parent, controller, id, SlidingSpeed.Fast);
            default:
                return new ObjectBehavior(parent, controller, type, id);
        }
    }

    private static ObjectBehavior createAirStream(CompositeObject3D parent, XmlSceneController controller, String id,
            AirStreamType type, AirStreamSpeed speed) {
        return new AirStreamBehavior(parent, controller, id, type, speed, controller.getContext());
    }

    /**
     * A box of the given size centred on the origin, each face textured once.
     */
    private static Object3D createBox(float width, float height, float depth) {
        float x = width / 2, y = height / 2, z = depth / 2;
        // Corners: bit 0 picks +x, bit 1 +y, bit 2 +z.
        SimpleVector[] c = new SimpleVector[8];
        for (int i = 0; i < 8; i++) {
            c[i] = new SimpleVector((i & 1) != 0 ? x : -x, (i & 2) != 0 ? y : -y, (i & 4) != 0 ? z : -z);
        }
        Object3D box = new Object3D(12);
        addQuad(box, c[0], c[1], c[3], c[2]); // front (-z)
        addQuad(box, c[5], c[4], c[6], c[7]); // back (+z)
        addQuad(box, c[4], c[0], c[2], c[6]); // -x
        addQuad(box, c[1], c[5], c[7], c[3]); // +x
        addQuad(box, c[4], c[5], c[1], c[0]); // top (-y)
        addQuad(box, c[2], c[3], c[7], c[6]); // bottom (+y)
        return box;
    }

    private static void addQuad(Object3D box, SimpleVector a, SimpleVector b, SimpleVector c, SimpleVector d) {
        box.addTriangle(a, 0, 0, b, 1, 0, c, 1, 1);
        box.addTriangle(a, 0, 0, c, 1, 1, d, 0, 1);
    }
}
