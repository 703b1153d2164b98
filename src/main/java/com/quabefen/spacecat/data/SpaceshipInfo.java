/*
 * Holds a fixed catalogue of seven spaceships, built once on the first getSpaceships() call and
 * then shared. Each entry stores a raw model resource, a texture name prefix, a texture count,
 * four difficulty ratings and a price. The constructor turns the engine and sensibility
 * difficulties into float modifiers. Textures are looked up by name through reflection on R.raw,
 * and a default texture is used when no field matches.
 */
package com.quabefen.spacecat.data;

import android.content.Context;

import com.quabefen.spacecat.R;
import com.threed.jpct.Texture;

import java.util.ArrayList;

public class SpaceshipInfo {
	private static ArrayList<SpaceshipInfo> mSpaceships = null;
	
	/**
	 * Built lazily, so every call after the first returns the same list object.
	 */
	public static ArrayList<SpaceshipInfo> getSpaceships(){
		if (mSpaceships == null) {
			mSpaceships = new ArrayList<SpaceshipInfo>();
			
			// The arguments are, in order: model, texture prefix, texture count, fuel, life,
			// sensibility and engine difficulty, then price. For example, the rocket below has
			// EASY sensibility and EASY engine, which give modifiers 1.5 and 2.0.
			mSpaceships.add(new SpaceshipInfo(R.raw.cat_vessel_model, 
					"vessel_texture", 17, Difficulty.HARD, Difficulty.HARD,
					Difficulty.MEDIUM, Difficulty.HARD, 200));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_rocket_model, 
					"ufo_rocket_texture", 11, Difficulty.HARD, 
					Difficulty.HARD, Difficulty.EASY, Difficulty.EASY, 500));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_helix_model, 
					"ufo_helix_texture", 8, Difficulty.MEDIUM, 
					Difficulty.EASY, Difficulty.HARD, Difficulty.HARD, 500));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_box_model, 
					"ufo_box_texture", 1, Difficulty.HARD, 
					Difficulty.HARD, Difficulty.HARD, Difficulty.EASY, 1000));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_sand_model, 
					"ufo_sand_texture", 3, Difficulty.MEDIUM, 
					Difficulty.MEDIUM, Difficulty.EASY, Difficulty.HARD, 400));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_colander_model, 
					"ufo_colander_texture", 5, Difficulty.HARD, 
					Difficulty.EASY, Difficulty.HARD, Difficulty.MEDIUM, 400));
			
			mSpaceships.add(new SpaceshipInfo(R.raw.ufo_ovoid_model, 
					"ufo_ovoid_texture", 9, Difficulty.EASY, 
					Difficulty.EASY, Difficulty.MEDIUM, Difficulty.MEDIUM, 1000));
		}
		return mSpaceships;
	}
	
	private String mTexturePrefix;
	private int mModelResId;
	private int mNumTextures;
	private Difficulty mFuelDifficulty;
	private Difficulty mLifeDifficulty;
	private Difficulty mSensibilityDifficulty;
	private Difficulty mEngineDifficulty;
	private float mSensibilityModifier;
	private float mEngineModifier;
	private int mPrice;
	
	public SpaceshipInfo(int modelResId, String texturePrefix, int numTextures,
			Difficulty fuelDiff, Difficulty lifeDiff, 
			Difficulty sensibilityDiff, Difficulty engineDiff, int price) {
		mNumTextures = numTextures;
		mTexturePrefix = texturePrefix;
		mModelResId = modelResId;
		mFuelDifficulty = fuelDiff;
		mLifeDifficulty = lifeDiff;
		mEngineDifficulty = engineDiff;
		mPrice = price;
		// Engine EASY gives 2.0, MEDIUM 1.5, HARD 1.0. A null difficulty makes the enum switch
		// throw NullPointerException.
		switch (engineDiff) {
			case EASY: mEngineModifier = 2.0f; break;
			case HARD: mEngineModifier = 1.0f; break;
			case MEDIUM: mEngineModifier = 1.5f; break;
		}
		
		mSensibilityDifficulty = sensibilityDiff;
		// Sensibility EASY gives 1.5, MEDIUM 1.0, HARD 0.5.
		switch (sensibilityDiff) {
			case EASY: mSensibilityModifier = 1.5f; break;
			case HARD: mSensibilityModifier = 0.5f; break;
			case MEDIUM: mSensibilityModifier = 1.0f; break;
		}
	}

	public int numTextures() {
		return mNumTextures;
	}

	/**
	 * Looks up the static int field whose name getTextureName builds, for example
	 * "ufo_box_texture1" for position 0. If the lookup throws any exception, the stack trace is
	 * printed and vessel_texture1 is returned.
	 */
	public int getTextureResId(int texturePos) {
		int textureResId = R.raw.vessel_texture1;
		
		try {
			textureResId = 
				R.raw.class.getField(getTextureName(texturePos)).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return textureResId;
	}

	public int getModelResId() {
		return mModelResId;
	}
	
	/**
	 * Returns the texture prefix, for example "ufo_helix_texture".
	 */
	public String getModelName() {
		return mTexturePrefix;
	}

	public Difficulty getFuelDifficulty() {
		return mFuelDifficulty;
	}
	
	public Difficulty getLifeDifficulty() {
		return mLifeDifficulty;
	}

	public Texture getSpaceShipTexture(Context c, int texturePos) {
		int textureResId = getTextureResId(texturePos);
		// Opens the raw resource stream for the chosen texture and builds a jPCT Texture from it.
		return new Texture(c.getResources().openRawResource(textureResId));
	}

	public String getTextureName(int texturePos) {
		// Positions start at 0 but the names are numbered from 1, so position 16 of the vessel
		// maps to "vessel_texture17".
		return mTexturePrefix + (texturePos + 1);
	}

	public float getEngineModifier() {
		return mEngineModifier;
	}

	public Difficulty getEngineDifficulty() {
		return mEngineDifficulty;
	}

	public float getSensibilityModifier() {
		return mSensibilityModifier;
	}

	public Difficulty getSensibilityDifficulty() {
		return mSensibilityDifficulty;
	}

	public int getPrice() {
		return mPrice;
	}
}
