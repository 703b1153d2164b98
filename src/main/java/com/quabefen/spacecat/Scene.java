package com.quabefen.spacecat;

import android.app.Activity;
import android.content.Context;

import com.threed.jpct.Loader;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Represents a scene. Loads the world and several helper objects in a game. 
 */
public abstract class Scene {

	/** Scene texture list **/
	private ArrayList<Texture> mTextures;

	/** Unique 3d world instance **/
	protected World mWorld;

	private SceneRenderer mSceneRenderer;

	private boolean mLoading = false;

	private boolean mIsLoaded = false;

	/**
	 * Creates a scene
	 * 
	 * @param sceneRenderer	Scene renderer this scene will belong to
	 */
	public Scene(SceneRenderer sceneRenderer) {
		mSceneRenderer = sceneRenderer;
		mTextures = new ArrayList<Texture>();
	}
	
	public void updateEngineConfig(SceneRenderer sceneRenderer) {
		mSceneRenderer = sceneRenderer;
	}

	protected void unloadTexture(Texture texture) {
		mSceneRenderer.unloadTexture(texture);
	}

	public void onUpdate(long timeSinceLastUpdate) {
	}

	/**
	 * \brief Loads the Scene
	 * 
	 * Loads the scene placing all its components into 3dWorld
	 * and loading all data needed for the scene to run.
	 * \return true if the scene was properly loaded; false otherwise. 
	 */
	public final boolean load(Context context, World world, SceneRenderer engine) {
		// While a load is in progress, or after it has finished, this returns mIsLoaded without
		// loading again. If loading fails, mLoading stays true, so later calls return false.
		if (!mLoading && !mIsLoaded) {
			mLoading = true;
			mWorld = world;
			
			//Set default ambient light
			mWorld.setAmbientLight(255, 255, 255);
			
			// Runs after the full white ambient light is set, so setupWorld can override it.
			setupWorld();
			
			// loadObjects is skipped when loadTextures fails.
			if (loadTextures(context) && loadObjects(context)) {
				// Flags are set before onLoadCompleted, so subclasses see a loaded scene there.
				Loader.clearCache();
				addToWorld(mWorld);			
				mWorld.buildAllObjects();
				mLoading = false;
				mIsLoaded = true;
				onLoadCompleted();
				return true;
			}
		} else {
			return mIsLoaded;
		}

		return false;
	}

	protected void onLoadCompleted() {
		// To be implemented by derived classes.
	}

	/**
	 * Sets the scene lights, camera parameters, starting skybox, dimensions and stuff.
	 */
	protected void setupWorld() {
	}

	/**
	 * \brief Returns the world holding all 3D entities
	 * 
	 * \returns The world holding all 3D entities
	 */
	public World getWorld() {
		return mWorld;
	}

	/**
	 * Unloads the scene.
	 */
	public synchronized void unload() {
		if (mIsLoaded) {
			mWorld.removeAllObjects();

			TextureManager tm = TextureManager.getInstance();
			HashSet<String> names= tm.getNames();
			// Unloads every texture in the global TextureManager, not only the ones in mTextures.
			for (String s : names) {
				Texture t = tm.getTexture(s);
				unloadTexture(t);
			}

			TextureManager.getInstance().flush();
			mTextures.clear();
			mIsLoaded = false;
			
			System.gc();
		}
	}
	
	
	/**
	 * \brief Replaces a texture data on the scene
	 * 
	 * \param textureName	texture name to replace
	 * \param newTexture	pointer to the new texture
	 */
	protected synchronized void replaceTexture(String textureName, Texture newTexture) {
		mSceneRenderer.replaceTexture(textureName, newTexture);
	}

	/**
	 * \brief Loads a texture using a input stream
	 * 
	 * \param is		raw texture stream
	 * \param textureId texture to create
	 */
	public final synchronized void loadTexture(InputStream is, String textureId) {
		// An existing id is replaced through the renderer, and mTextures is not updated in that
		// branch.
		if (!TextureManager.getInstance().containsTexture(textureId)) {
			Texture texture = new Texture(is, true);
			loadTexture(texture, textureId);
		} else {
			Texture texture = new Texture(is, true);
			replaceTexture(textureId, texture);
		}
	}

	/**
	 * This method is called when an activity finishes his onResume. With this, any handlers 
	 * must take the proper action in the new handler. 
	 * @param a Activity to whom the scene belongs to.
	 */
	public void onResume(Activity a) {
		// Do nothing
	}

	/**
	 * \brief Loads a Texture into the engine
	 * \param texture Pointer to the texture
	 * \param textureId Newly created texture Id
	 */
	public void loadTexture(Texture texture, String textureId) {
		mTextures.add(texture);
		TextureManager.getInstance().addTexture(textureId, texture);		
	}

	/**
	 * \brief Loads scene textures
	 * 
	 * Called once at the beginning of the scene load.
	 * \param context Android context
	 * \returns True if the textures are loaded; false otherwise
	 */
	protected abstract boolean loadTextures(Context context);

	/**
	 * \brief Loads scene entities
	 * 
	 * Called once at the beginning of the scene load.
	 * \param context Android context 
	 * \returns True if the objects are loaded; false otherwise
	 */
	protected abstract boolean loadObjects(Context context);

	/**
	 * \brief Adds scene components to 3DWorld
	 * 
	 * Called once at the beginning of the scene load.
	 * \param world Pointer to the application world
	 */
	protected abstract void addToWorld(World world);
}
