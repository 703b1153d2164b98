/*
 * Keeps the game's options in the app's default SharedPreferences. The constructor works out the
 * high-quality default from the screen width, then update() copies every stored option into
 * fields. Getters return those cached fields, and each toggle or setter changes its field and
 * commits the new value straight away. Static helpers read preferences directly without an
 * instance. They also keep a running count of pending pills and send it to the PillTree server.
 * The static isHighQualityDefault is shared by all instances and stays true until a Settings has
 * been constructed.
 */
package com.quabefen.spacecat.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.quabefen.client.PillTreeTools;
import com.quabefen.client.UpdateListener;
import com.quabefen.client.api.PillTreeContentApi;
import com.quabefen.spacecat.SpaceCat;

public class Settings {
	
	/**
	 * Control type values, stored under PREF_CONTROL_TYPE and cycled in that order by
	 * toggleControlType.
	 */
	public static final int CONTROL_SENSORS = 0;
	public static final int CONTROL_SENSORS_REVERSE = 1;
	public static final int CONTROL_SCREEN = 2;
	public static final int CONTROL_SCREEN_REVERSE = 3;
	
	private static final String PREF_SOUND = "pref_sound";
	private static final String PREF_VIBRATE = "pref_vibrate";
	private static final String PREF_QUALITY = "pref_quality";
	private static final String PREF_CAT_TEXTURE = "pref_cat";
	private static final String PREF_SPACESHIP_MODEL = "pref_spaceship_model";
	private static final String PREF_SPACESHIP_TEXTURE = "pref_spaceship";
	/**
	 * The key string is used exactly as written, so it must stay unchanged for saved totals to
	 * still be found.
	 */
	private static final String PREF_TOTAL_MICE = "preF_total_mice";
	private static final String PREF_CONTROL_TYPE = "pref_control_type";
	private static final String PREF_FIRST_LAUNCH = "pref_first_launch";
	private static final String PREF_CONTROL = "pref_control_mode";
	/** The game's name on the PillTree server. */
	private static final String PILLTREE_GAME_NAME = "SpaceCat";
	private static final String PREF_PENDANT_PILLS = "pref_pendant_pills";
	
	/**
	 * Set by each constructor and read both by update() and by the static
	 * isHighQualityEnabled(Context), so the static check matches instances only after one has been
	 * built.
	 */
	private static boolean isHighQualityDefault = true;
	
	private boolean mSoundEnabled;
	private boolean mRealisticControlEnabled;
	private boolean mVibrationEnabled;
	private boolean mHighQuality;
	private int mCatTexture;
	private int mSpaceshipModel;
	private int mSpaceshipTexture;
	private SharedPreferences mPrefs;
	private int mControlType;
	
	public Settings(Activity context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Must run before update(), because update() uses this value as the fallback for
		// PREF_QUALITY.
		isHighQualityDefault = isHighQualityAvailable(context);
		update();
	}
	
	public static boolean isHighQualityAvailable(Activity context) {
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Only width counts: a 480-pixel-wide display gets false, a 720-pixel-wide one gets true.
		return metrics.widthPixels > 480;
	}

	public boolean isControlModeRealistic() {
		return mRealisticControlEnabled;
	}
	
	public static boolean isControlModeRealistic(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_CONTROL, false);
	}
	
	public static boolean isHighQualityEnabled(Context context) {
		SharedPreferences prefs 
			= PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_QUALITY, isHighQualityDefault);
	}
	
	public boolean isVibrationEnabled() {
		// A stored true still gives false on a device that SpaceCat reports has no vibrator.
		return mVibrationEnabled && SpaceCat.hasVibration();
	}
	
	public boolean isSoundEnabled() {
		return mSoundEnabled;
	}
	
	public boolean isHighQualityEnabled() {
		// Returns true on devices without a touch screen, whatever the stored preference is.
		return mHighQuality || !SpaceCat.hasTouchScreen();
	}
	
	public boolean toggleSound() {
		mSoundEnabled = !mSoundEnabled;
		
		Editor e = mPrefs.edit();
		e.putBoolean(PREF_SOUND, mSoundEnabled);
		e.commit();
		return mSoundEnabled;
	}

	public boolean toggleVibration() {
		mVibrationEnabled = !mVibrationEnabled;
		
		Editor e = mPrefs.edit();
		e.putBoolean(PREF_VIBRATE, mVibrationEnabled);
		e.commit();
		return mVibrationEnabled;
	}
	
	public boolean toggleQuality() {
		mHighQuality = !mHighQuality;
		
		Editor e = mPrefs.edit();
		e.putBoolean(PREF_QUALITY, mHighQuality);
		e.commit();
		return mHighQuality;
	}
	
	public boolean toggleControlMode() {
		mRealisticControlEnabled = !mRealisticControlEnabled;
		
		Editor e = mPrefs.edit();
		e.putBoolean(PREF_CONTROL, mRealisticControlEnabled);
		// Choosing a control mode this way also clears the first-launch flag, but
		// setRealisticControlMode leaves that flag alone.
		e.putBoolean(PREF_FIRST_LAUNCH, false);
		e.commit();
		return mRealisticControlEnabled;
	}
	
	public void setRealisticControlMode(boolean enabled) {
		mRealisticControlEnabled = enabled;
		
		Editor e = mPrefs.edit();
		e.putBoolean(PREF_CONTROL, enabled);
		e.commit();
	}
	
	/**
	 * Rereads every option from preferences and overwrites any cached values, so changes written
	 * by other code through the same preferences show up after this call.
	 */
	public void update() {
		mSoundEnabled = mPrefs.getBoolean(PREF_SOUND, true);
		mRealisticControlEnabled = mPrefs.getBoolean(PREF_CONTROL, false);
		mVibrationEnabled = mPrefs.getBoolean(PREF_VIBRATE, true);
		mHighQuality = mPrefs.getBoolean(PREF_QUALITY, isHighQualityDefault);
		mCatTexture = mPrefs.getInt(PREF_CAT_TEXTURE, 0);
		mSpaceshipModel = mPrefs.getInt(PREF_SPACESHIP_MODEL, 0);
		// Each spaceship model has its own texture key, made by appending the model number, for
		// example model 2 uses "pref_spaceship2". This is why the model must be read first.
		mSpaceshipTexture = mPrefs.getInt(PREF_SPACESHIP_TEXTURE 
				+ mSpaceshipModel, 0);
		mControlType = mPrefs.getInt(PREF_CONTROL_TYPE, CONTROL_SENSORS);
	}

	public int getCatTexturePos() {
		return mCatTexture;
	}
	
	public int getSpaceshipTexturePos() {
		return mSpaceshipTexture;
	}
	
	public void setCatTexture(int texturePos) {
		mCatTexture = texturePos;
		
		Editor e = mPrefs.edit();
		e.putInt(PREF_CAT_TEXTURE, mCatTexture);
		e.commit();
	}
	
	public void setSpaceshipTexturePos(int texturePos) {
		mSpaceshipTexture = texturePos;
		
		Editor e = mPrefs.edit();
		e.putInt(PREF_SPACESHIP_TEXTURE + mSpaceshipModel, mSpaceshipTexture);
		e.commit();
	}
	
	public int getSpaceshipModelPos() {
		return mSpaceshipModel;
	}
	
	/**
	 * Only the model index is written. The texture for the new model is reloaded from its own key,
	 * so each model keeps its last texture choice, with 0 if none was saved.
	 */
	public void setSpaceshipModelPos(int modelPos) {
		mSpaceshipModel = modelPos;
		mSpaceshipTexture = mPrefs.getInt(PREF_SPACESHIP_TEXTURE 
				+ mSpaceshipModel, 0);
		
		Editor e = mPrefs.edit();
		e.putInt(PREF_SPACESHIP_MODEL, mSpaceshipModel);
		e.commit();
	}
	
	public int getSpaceshipTexturePos(int modelPos) {
		return mPrefs.getInt(PREF_SPACESHIP_TEXTURE + modelPos, 0);
	}
	
	public int getTotalMice() {
		return mPrefs.getInt(PREF_TOTAL_MICE, 0);
	}
	
	public void setTotalMice(int totalMice) {
		Editor e = mPrefs.edit();
		e.putInt(PREF_TOTAL_MICE, totalMice);
		e.commit();
	}
	
	public int toggleControlType() {
		// Cycles 0→1→2→3→0 when on-screen controls exist, otherwise 0→1→0. A stored 3 on an older
		// device becomes 4, which is greater than 1, and so resets to CONTROL_SENSORS.
		mControlType++;
		// On-screen control types are only offered on API level 8 and above
		if (areOnScreenControlsAvailable()) {
			if (mControlType > CONTROL_SCREEN_REVERSE) {
				mControlType = CONTROL_SENSORS;
			}
		} else {
			if (mControlType > CONTROL_SENSORS_REVERSE) {
				mControlType = CONTROL_SENSORS;
			}		
		}
		Editor e = mPrefs.edit();
		e.putInt(PREF_CONTROL_TYPE, mControlType);
		e.commit();
		return mControlType;
	}

	public int getControlType() {
		return mControlType;
	}

	/**
	 * Pills awarded in game wait under PREF_PENDANT_PILLS until submitPendantPills sends them.
	 */
	public static synchronized void addPendantPills(Context context, int pills) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = prefs.edit();
		// Reads, adds and writes in one synchronized call, so concurrent additions are not lost. A
		// negative amount subtracts, and that is how submitted pills are removed.
		e.putInt(PREF_PENDANT_PILLS, prefs.getInt(PREF_PENDANT_PILLS, 0) + pills);
		e.commit();
	}

	public static boolean areOnScreenControlsAvailable() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Sends the pending pills to the PillTree server. Once the server has counted them they are
	 * cleared and its total is saved; pills awarded meanwhile stay pending, and after a failure
	 * all of them stay for the next call.
	 */
	public static void submitPendantPills(Activity activity) {
		final Context context = activity.getApplicationContext();
		// The count is captured in a final local so the callback subtracts exactly the number that
		// was submitted.
		final int pills = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_PENDANT_PILLS, 0);
		if (pills > 0) {
			new PillTreeContentApi(context).submitPills(PILLTREE_GAME_NAME, pills, new UpdateListener() {
				@Override
				public void onPillsUpdated(int pillCoins) {
					addPendantPills(context, -pills);
					PillTreeTools.savePillCoins(context, pillCoins);
				}
			});
		}
	}
}
