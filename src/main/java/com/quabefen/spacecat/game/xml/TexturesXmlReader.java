package com.quabefen.spacecat.game.xml;

import android.content.Context;

import com.quabefen.spacecat.game.XMLScene;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a level's textures file:
 * {@code <textures><texture name="..." file="..."/>...</textures>}. Each texture is opened by its
 * file name (see {@link XMLScene#openInputStream}) and loaded into the scene under its name.
 */
public class TexturesXmlReader extends DefaultHandler {
    private static final String TAG_TEXTURE = "texture";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_FILE = "file";

    private Context mContext;
    private XMLScene mScene;

    public TexturesXmlReader(Context context, XMLScene scene) {
        mContext = context;
        mScene = scene;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (TAG_TEXTURE.equals(elementName(localName, qName))) {
            String name = attributes.getValue(ATTR_NAME);
            String file = attributes.getValue(ATTR_FILE);
            try {
                // A null extension lets openInputStream use its default one for the fallbacks.
                InputStream is = XMLScene.openInputStream(mContext, file, null);
                mScene.loadTexture(is, name);
            } catch (FileNotFoundException e) {
                throw new SAXException("texture " + name + ": no file " + file, e);
            }
        }
    }

    /**
     * A parser that is not namespace aware gives the name in qName only.
     */
    static String elementName(String localName, String qName) {
        return localName == null || localName.length() == 0 ? qName : localName;
    }
}
