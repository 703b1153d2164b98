/*
 * Builds a game level from XML data and drives it each frame. Loading happens in two steps:
 * loadTextures parses the texture list, then loadObjects parses item prefabs into a map of
 * composite objects that the level parser looks up by name, and packs the resulting items into an
 * octree matrix. openInputStream finds each file in three places in turn: a raw resource, a
 * bundled asset under dlc/, then the app's files directory. At run time onUpdate moves the cat,
 * then the camera, then the octree window around the cat, all while holding the world's lock.
 * Fuel, life, reset and resume calls are passed on to the cat.
 */
package com.quabefen.spacecat.game;

import android.app.Activity;
import android.content.Context;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.Scene;
import com.quabefen.spacecat.SceneRenderer;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.game.utils.OctreeMatrix;
import com.quabefen.spacecat.game.xml.ItemsXmlReader;
import com.quabefen.spacecat.game.xml.SceneXmlReader;
import com.quabefen.spacecat.game.xml.TexturesXmlReader;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Config;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLScene extends Scene {

	private OctreeMatrix mOctrees;
	private Level mLevel;
	private SpaceCatCameraController mCameraController;
    private XmlSceneController mController;
    private SpaceCat mCat;
    private Settings mSettings;
    /**
     * Scratch vector that receives the cat's translation on each update.
     */
    private SimpleVector mTmpVector = new SimpleVector();
	
	public XMLScene(XmlSceneController xmlSceneController, SceneRenderer renderer, Level level, Settings settings) {
		super(renderer);
        mController = xmlSceneController;
		mLevel = level;
        mSettings = settings;
	}

    @Override
    protected void setupWorld() {
        // The camera controller is bound to this scene's world when the world is set up.
        mCameraController = new SpaceCatCameraController(mWorld);
    }


    @Override
    public void updateEngineConfig (SceneRenderer sceneRenderer) {
        // Set after the parent's settings, so these collision and field-of-view values override
        // them; they are static jPCT settings and stay in effect globally.
        super.updateEngineConfig(sceneRenderer);
        Config.collideOffset = 150f;
        Config.collideSectorOffset = 5f;
        Config.defaultCameraFOV = 1.25f;
    }

	@Override
	protected boolean loadTextures(Context c) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			ContentHandler texturesHandler = new TexturesXmlReader(c, this);
			xr.setContentHandler(texturesHandler);
			InputStream is = openInputStream(c, mLevel.getTextureFileName(), "xml");
			xr.parse(new InputSource(is));
			is.close();
		} catch (java.io.FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return true;
	}

	@Override
	protected boolean loadObjects(Context c) {
        // Settings are refreshed first so the cat is created with the current control mode.
        mSettings.update();

        mCat = new SpaceCat(mController.getParent(), mController, mSettings.isControlModeRealistic());

        HashMap<String, CompositeObject3D> compositeObjectsMap = new HashMap<>();

		try {
			// parse items prefabs from xml
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ContentHandler itemHandler = new ItemsXmlReader(c, mWorld, mController, compositeObjectsMap);
			xr.setContentHandler(itemHandler);
			InputStream is = openInputStream(c, mLevel.getItemsFileName(), "xml");

			xr.parse(new InputSource(is));
			is.close();

			// parse level file
			SceneXmlReader sceneHandler = new SceneXmlReader(compositeObjectsMap);
			// The same XMLReader is reused by swapping in a new content handler.
			xr.setContentHandler(sceneHandler);
			InputStream sceneInputStream = openInputStream(c, mLevel.getFileName(), "xml");
			xr.parse(new InputSource(sceneInputStream));
			sceneInputStream.close();

			// The prefabs are no longer needed once the level items are built, so the map is
			// emptied.
			compositeObjectsMap.clear();

			// create octree
			mOctrees = new OctreeMatrix(sceneHandler.getLevelItems(), mWorld, mLevel.getOctreeSizeMultiplier());

		} catch (java.io.FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		return true;
	}

	public static InputStream openInputStream(Context context, String fileName, String extension) throws FileNotFoundException {

        InputStream is = null;
        try {
            // Looks up the resource id by reflection on the generated R.raw class; a name without
            // a matching field throws and moves on to the fallbacks.
            int resId = R.raw.class.getField(fileName).getInt(null);
            is = context.getResources().openRawResource(resId);
        } catch (Exception e) {
            // A null extension defaults to jpg, and the same extension is used for both the asset
            // path and the internal file.
            if (extension == null) { extension = "jpg";	}
            // falls back to the bundled dlc assets
            try {
                is = context.getResources().getAssets().open("dlc/" + fileName + "." + extension);
            } catch (IOException e1) {

                // finally try the app's internal files directory
                File f = new File(context.getFilesDir(), fileName + "." + extension);
                is = new FileInputStream(f);
            }
        }

        return is;
	}
	
	@Override
	public void unload() {	
		super.unload();

		mOctrees.clear();
		mOctrees = null;
		
		// The cat's resources are released after the octrees, then jPCT's memory helper compacts
		// memory.
		mCat.uload();
		MemoryHelper.compact();
	}
	
	@Override
	public void addToWorld(World world) {
		mCat.addToWorld(mWorld);
		// The first octree window is loaded around 0, 0 before any update moves it with the cat.
		mOctrees.loadAround(0, 0);
	}
	
	public void onUpdate(long updateTimestamp, GameInputController inputController) {
		synchronized (mWorld) {
            mCat.onUpdate(updateTimestamp, inputController);

            // The camera is updated after the cat so it follows the cat's position from this
            // frame.
            mCameraController.updateCamera(mCat, inputController);

            // The octree window follows the cat's translation, written into the scratch vector.
            mOctrees.onUpdate(mCat.getTranslation(mTmpVector), updateTimestamp);
		}
	}
		
	public float getFuel() {
		return mCat.getFuel();
	}

	public float getLife() { return mCat.getLife(); }

	public SpaceCat getCat() {
		return mCat;
	}

    public void reload() {
        // Only the cat is reset; the loaded level and octrees stay as they are.
        mCat.reset();
    }


    public void onLowMemory () {
        // The cat is null until loadObjects runs, so low-memory calls before loading do nothing.
        if (mCat != null) {
            mCat.onLowMemory();
        }
    }


    public boolean checkForCollisionSpherical(SimpleVector org, int radius, Object3D self) {
        // Collision queries go straight to the octree matrix, so they need loadObjects to have
        // succeeded.
        return mOctrees.calculateCollision(org, radius, self);
    }

    public void onCatIsAwareOfSomething() {
        mCat.beAware();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        mCat.onResume();
    }
}
