/*
 * Drives the game's 3D main menu on jPCT. It loads a menu model whose object names encode each
 * object's role, and groups the objects under three blocks that can be rotated or scrolled. The
 * show* and moveTo* methods mostly set targets: the camera direction, the block rotations and the
 * level scroll offset. onUpdate then eases toward those targets inside a lock on mWorld, which
 * loadCurrentSpaceship also takes when it swaps models. A customization preview holds the cat and
 * spaceship; the displayed choices live in position fields and reach Settings only when installed.
 * Option and selection callbacks swap textures on objects found by name, which needs items from
 * loadObjects.
 */
package com.quabefen.spacecat.menu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.Scene;
import com.quabefen.spacecat.SceneRenderer;
import com.quabefen.spacecat.SpaceCat;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.data.SpaceshipInfo;
import com.quabefen.spacecat.game.CustomizationUtils;
import com.threed.jpct.Config;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.ArrayList;

public class MainMenuScene extends Scene {

    /**
     * Vertical shift of the camera and its targets, used when PillTreeTools reports that ads are
     * shown; otherwise calculateOffsets sets the offset to zero.
     */
    private static final float CAMERA_Y_OFFSET = 7.0f;
    /**
     * Upward shift of the two get-it buttons, applied under the same ads condition as
     * CAMERA_Y_OFFSET.
     */
    private static final float GETIT_Y_OFFSET = 3.0f;
    public static final String CAT = "cat";
	public static final String SPACESHIP = "vessel";
    /**
     * Number of root blocks in mMainMenu and in each rotation array: 0 holds the main, settings
     * and achievements entries, 1 the world selection, 2 the scrolling level list.
     */
    private static final int NUM_MENU_BLOCKS = 3;


    // Vertical distance the levels menu moves per scroll step.
    private static final int BLOCK_SCROLL = 44;

    // Max and min values for the scroll system.
    private static final int MIN_BLOCK_SCROLL = -133;
    /**
     * mLevelsMenuPos is always a multiple of BLOCK_SCROLL, so within these bounds the reachable
     * offsets are -132, -88, -44 and 0, which are scroll positions -3 to 0.
     */
    private static final int MAX_BLOCK_SCROLL = 8;

    /**
     * Preferences key per world, filled with GameWorld.getName(), holding the last accepted scroll
     * position of that world's level list.
     */
    private static final String PREF_WORLD_SCROLL = "pref_world_%s_scroll";

    /**
     * Object name prefixes from the menu model; getParentBlockPos, isClickable and
     * getTextureByItemName dispatch on them, so names in the model and these values must match.
     */
    public static final String MAIN_MENU_PREFIX = "mn_1";
    public static final String SETTINGS_MENU_PREFIX = "mn_2";
    private static final String MENU_WORLDS_PREFIX = "mn_3";
    public static final String MENU_LEVELS_PREFIX = "mn_4";
    public static final String MENU_ACHIEVEMENTS_PREFIX = "mn_5";
	private static final String MENU_CAT_PREFIX = "mn_cat";
	private static final String MENU_SPACESHIP_PREFIX = "mn_ufo";
    private static final String MENU_GET_PREFIX = "mn_get";
    private static final String MENU_PAINT_PREFIX = "mn_paint";

    private static final String MENU_BOX_1 = "mn_box1";
    private static final String MENU_SCROLL_PREFIX = "mn_sc";

    // Main menu items.
    private static final String MENU_1_1_TEXTURE = "mn_1_1";
    private static final String MENU_1_2_TEXTURE = "mn_1_2";
    private static final String MENU_1_3_TEXTURE = "mn_1_3";
    private static final String MENU_1_4_TEXTURE = "mn_1_4";
    private static final String MENU_HELP_TEXTURE = "menu_help";

	// Settings menu items.
    private static final String MENU_CONTROL_REAL_TEXTURE = "menu_control_real";
	private static final String MENU_CONTROL_NORMAL_TEXTURE = "menu_control_normal";
	private static final String MENU_CONTROL_SENSORS_TEXTURE =
			"menu_control_sensors";
	private static final String MENU_CONTROL_SENSORS_REVERSE_TEXTURE =
			"menu_control_sensors_reverse";
	private static final String MENU_CONTROL_SCREEN_TEXTURE =
			"menu_control_screen";
	private static final String MENU_CONTROL_SCREEN_REVERSE_TEXTURE =
			"menu_control_screen_reverse";
	private static final String MENU_VIBRATE_ON_TEXTURE = "menu_vibrate_on";
	private static final String MENU_VIBRATE_OFF_TEXTURE = "menu_vibrate_off";
	private static final String MENU_SOUND_ON_TEXTURE = "menu_sound_on";
	private static final String MENU_SOUND_OFF_TEXTURE = "menu_sound_off";
	private static final String MENU_QUALITY_HIGH_TEXTURE = "menu_quality_high";
	private static final String MENU_QUALITY_LOW_TEXTURE = "menu_quality_low";

    // Customization items.
    private static final float CAT_SCALE_FACTOR = 0.5f;

    // Generic menu items.
    private static final String TEXT_PLAY_TEXTURE = "menu_play";
    private static final String TEXT_BACK_TEXTURE = "menu_back";
	private static final String MENU_TEXTURE = "menu_texture";

    // World menu items.
    private static final String MENU_WORLD_1_TEXTURE = "world_1";
    private static final String MENU_WORLD_2_TEXTURE = "world_2";
    private static final String MENU_WORLD_1_SELECTED_TEXTURE =
            "world_1_selected";
    private static final String MENU_WORLD_2_SELECTED_TEXTURE =
            "world_2_selected";

    /**
     * Number of level entries read from a GameWorld when building level textures and when marking
     * the selected level.
     */
    public static final int NUM_LEVELS_PER_WORLD = 27;

    /**
     * First index into mIndicators, one per spaceship stat; indentifyAndAssignObject matches the
     * model objects by the prefixes mn_l_F, mn_l_E, mn_l_R and mn_l_A.
     */
    private static final int LIFE_INDICATOR = 1;
    private static final int FUEL_INDICATOR = 0;
    private static final int SENSITIVITY_INDICATOR = 2;
    private static final int ACCEL_INDICATOR = 3;

    /**
     * Names of the arrow objects on the customize screen, highlighted in pairs by
     * onSelectedCustomizeItemChanged.
     */
    public static final String MENU_PAINT_PREV = "mn_paintl";
    public static final String MENU_PAINT_NEXT = "mn_paintr";
    public static final String MENU_CAT_PREV = "mn_catl";
    public static final String MENU_CAT_NEXT = "mn_catr";
	public static final String MENU_SPACESHIP_PREV = "mn_ufol";
	public static final String MENU_SPACESHIP_NEXT = "mn_ufor";
	public static final String MENU_SPACESHIP_HELP = "mn_SpHelp";
	
    /**
     * Root objects of the three blocks; onUpdate rotates them and moves block 2 vertically.
     */
    private Object3D[] mMainMenu = new Object3D[NUM_MENU_BLOCKS];
    /**
     * Point the camera eases toward; it holds one of the three targets from calculateOffsets, and
     * the isOn*Screen checks compare against them by value.
     */
    private SimpleVector mCameraTarget = new SimpleVector();
    /**
     * Scratch vector for the per-frame camera step, reused each frame rather than allocated.
     */
    private SimpleVector mStep = new SimpleVector();
    /**
     * Target and current Y-axis rotation in radians per block. For block 0, 0 shows the main menu,
     * PI/2 settings and -PI/2 achievements; for block 1, PI/2 shows the levels.
     */
    private float[] mTargetRotation = new float[NUM_MENU_BLOCKS];
    private float[] mCurrentRotation = new float[NUM_MENU_BLOCKS];
    /**
     * Same easing for rotation about the X axis; only showMainMenu sets a target here, and it sets
     * 0.
     */
    private float[] mTargetRotationY = new float[NUM_MENU_BLOCKS];
    private float[] mCurrentRotationY = new float[NUM_MENU_BLOCKS];
    /**
     * Index into GameWorld.getWorldList for the world whose levels are shown.
     */
    private int mCurrentWorld = 0;

	private Activity mContext;
    private SimpleVector mCustomMenuCameraTarget;
    private SimpleVector mPlayMenuCameraTarget;
    private SimpleVector mMainMenuCameraTarget;
    /**
     * Target Y translation of block 2, set by scrollLevelToPosition and approached in onUpdate.
     */
    private int mLevelsMenuPos;
    /**
     * Shared scratch vector for reading the camera direction and the block translation inside
     * onUpdate.
     */
    private SimpleVector mTmpVector = new SimpleVector();
    /**
     * Parent plane of the cat and spaceship previews; spinning it in onUpdate spins both children.
     */
    private Object3D mPreview;
    private Object3D mCat;
	private Object3D mSpaceship;
    private Object3D mGetCat;
    private Object3D mGetUfo;
    /**
     * Model info for the spaceship on display; its numTextures bounds mSpaceshipTexturePos.
     */
    private SpaceshipInfo mCurrentSpaceshipModel;
	private Object3D[] items;

    /**
     * Customization on display, which can differ from the saved Settings until moveToMainMenu
     * stores the installed choices.
     */
    private int mCatTexturePos;
    private int mSpaceshipModelPos;
	private int mSpaceshipTexturePos;

    private float mOffsetY;
    private float mGetItOffset;

	/**
	 * Indexed [stat][level]; level 0 stays as loaded, while updateSpaceshipCharacteristics shows
	 * or hides levels 1 and 2.
	 */
	private Object3D[][] mIndicators = new Object3D[4][3];

    /**
     * Last scroll position accepted by scrollLevelToPosition, counted in BLOCK_SCROLL steps.
     */
    private int mScrollPosition;

    private Settings mSettings;

    /**
     * calculateOffsets runs before mCameraTarget is set, so the first target already uses the
     * ad-dependent height; the displayed customization starts from the saved Settings.
     */
    public MainMenuScene(Activity context,
            SceneRenderer renderer) {
        super(renderer);
        mContext = context;
        calculateOffsets(context);
        mCameraTarget.set(0.f, mOffsetY, -1.f);
		for (int i = 0; i < NUM_MENU_BLOCKS; i++) {
			mCurrentRotation[i] = 0.f;
			mTargetRotation[i] = 0.f;
		}
        mSettings = new Settings(mContext);
        mCatTexturePos = mSettings.getCatTexturePos();
        mSpaceshipModelPos = mSettings.getSpaceshipModelPos();
        mSpaceshipTexturePos = mSettings.getSpaceshipTexturePos();
    }

	@Override
	public void updateEngineConfig(SceneRenderer renderer) {
		super.updateEngineConfig(renderer);
		// Config fields are static in jPCT, so this collide offset stays in effect for whatever
		// runs after the menu until something changes it.
		Config.collideOffset = 300;
	}

    /**
     * Recomputes the ad-dependent heights and rebuilds the three camera targets with them. With
     * the camera at (0, mOffsetY, 0), the main target faces -z, the play target -x and the
     * customize target +x.
     */
    private void calculateOffsets(Context context) {
        boolean showAds = PillTreeTools.getShowAds(context);
        mOffsetY = showAds ? CAMERA_Y_OFFSET : 0.0f;
        mGetItOffset = showAds ? GETIT_Y_OFFSET : 0.0f;

        mCustomMenuCameraTarget = new SimpleVector(1.f, mOffsetY, 0.f);
        mPlayMenuCameraTarget = new SimpleVector(-1.f, mOffsetY, 0.f);
        mMainMenuCameraTarget = new SimpleVector(0.f, mOffsetY, -1.f);
    }

    /**
     * Runs once per frame under the mWorld lock. Each animated value moves 10% of its remaining
     * gap: a rotation from 0 to PI/2 moves about 0.157 rad on the first frame, 0.141 on the next,
     * and slows as it closes in.
     */
    @Override
    public void onUpdate(long timeElapse) {
		synchronized (mWorld) {
            getWorld().getCamera().getDirection(mTmpVector);
            // The camera sits at (0, mOffsetY, 0), so adding the height turns the direction into a
            // point in the same space as mCameraTarget.
            mTmpVector.y += mOffsetY;
			if (!mTmpVector.equals(mCameraTarget)) {
				mStep.set(mCameraTarget);
				mStep.sub(mTmpVector);
				// The step is a tenth of the gap, so the camera turn eases out instead of jumping.
				mStep.scalarMul(0.1f);
                mTmpVector.add(mStep);
				getWorld().getCamera().lookAt(mTmpVector);
			}
	
			for (int i = 0; i < mMainMenu.length; i++) {
				if (mCurrentRotation[i] != mTargetRotation[i] ||mCurrentRotationY!= mTargetRotationY) {
					float diff = mTargetRotation[i] - mCurrentRotation[i];
					mCurrentRotation[i] += (diff * 0.1f);
                    diff = mTargetRotationY[i] - mCurrentRotationY[i];
                    mCurrentRotationY[i] += (diff * 0.1f);
					// Rotation is rebuilt from zero each frame, Y then X, so the stored current
					// angles act as absolute values rather than adding up.
					mMainMenu[i].clearRotation();
					mMainMenu[i].rotateY(mCurrentRotation[i]);
                    mMainMenu[i].rotateX(mCurrentRotationY[i]);
				}
			}

            // getTranslation fills mTmpVector; only y is read, because block 2 is only ever
            // translated along Y.
            float levelPos = mMainMenu[2].getTranslation(mTmpVector).y;
            if (levelPos != mLevelsMenuPos) {
                float diff = mLevelsMenuPos - levelPos;
                // Moves a tenth of the gap per frame; for a gap of -44 that is -4.4 on the first
                // frame.
                mMainMenu[2].translate(0.f, diff * 0.1f, 0.f);
            }

            // Constant spin of the preview plane, 0.03 rad per frame, which carries the cat and
            // spaceship children with it.
            mPreview.rotateY(0.03f);
        }
    }

    /**
     * Full white ambient light shows textures at their own colors; the camera starts raised by the
     * ad offset and aimed at the current target.
     */
    @Override
    protected void setupWorld() {
        getWorld().setAmbientLight(255, 255, 255);
        
        getWorld().getCamera().setPosition(0.f, mOffsetY, 0.f);
        getWorld().getCamera().lookAt(mCameraTarget);
    }

    @Override
    protected boolean loadTextures(Context context) {
		
		Resources res = context.getResources();
		
		loadTexture(res.openRawResource(R.raw.menu_texture),
                MENU_TEXTURE);

        // The simplified menu reuses slot mn_1_1 as a play entry and creates no shop texture;
        // getTextureForMainMenu maps the other slots to matching options.
        if (!SpaceCat.simplifiedMenu()) {
            createTextTexture(res, R.string.menu_settings, MENU_1_1_TEXTURE);
        } else {
            createTextTexture(res, R.string.menu_play, MENU_1_1_TEXTURE);
        }
		createBlackTextTexture(res, R.string.menu_play, TEXT_PLAY_TEXTURE);
		createBlackTextTexture(res, R.string.menu_back, TEXT_BACK_TEXTURE);
        if (!SpaceCat.simplifiedMenu()) {
            createTextTexture(res, R.string.menu_shop, MENU_1_2_TEXTURE);
        }
		createTextTexture(res, R.string.menu_customize, MENU_1_3_TEXTURE);
        createTextTexture(res, R.string.menu_control,
                R.string.mode_sensors, MENU_CONTROL_SENSORS_TEXTURE);
        createTextTexture(res, R.string.menu_control,
                R.string.mode_sensors_reverse, MENU_CONTROL_SENSORS_REVERSE_TEXTURE);
        createTextTexture(res, R.string.menu_control,
                R.string.mode_screen, MENU_CONTROL_SCREEN_TEXTURE);
        createTextTexture(res, R.string.menu_control,
                R.string.mode_screen_reverse, MENU_CONTROL_SCREEN_REVERSE_TEXTURE);
        createTextTexture(res, R.string.menu_vibrate,
                R.string.option_on, MENU_VIBRATE_ON_TEXTURE);
        createTextTexture(res, R.string.menu_vibrate,
                R.string.option_off, MENU_VIBRATE_OFF_TEXTURE);
        // Both quality textures are created disabled when high quality is not available on the
        // device.
        boolean highQualityAvailable = Settings.isHighQualityAvailable(mContext);
        createTextTexture(res, R.string.menu_quality,
                R.string.quality_high, MENU_QUALITY_HIGH_TEXTURE,
                highQualityAvailable);
        createTextTexture(res, R.string.menu_quality,
                R.string.quality_low, MENU_QUALITY_LOW_TEXTURE,
                highQualityAvailable);
        createTextTexture(res, R.string.menu_sound,
                R.string.option_on, MENU_SOUND_ON_TEXTURE);
        createTextTexture(res, R.string.menu_sound,
                R.string.option_off, MENU_SOUND_OFF_TEXTURE);
        createTextTexture(res, R.string.menu_mode,
                R.string.control_arcade, MENU_CONTROL_NORMAL_TEXTURE);
        createTextTexture(res, R.string.menu_mode,
                R.string.control_realistic, MENU_CONTROL_REAL_TEXTURE);
        
        createTextTexture(res, R.string.menu_help, MENU_HELP_TEXTURE);

        loadTexture(res.openRawResource(R.raw.menu_world1),
                MENU_WORLD_1_TEXTURE);
        loadTexture(res.openRawResource(R.raw.menu_world1_selected),
                MENU_WORLD_1_SELECTED_TEXTURE);
        loadTexture(res.openRawResource(R.raw.menu_world2),
                MENU_WORLD_2_TEXTURE);
        loadTexture(res.openRawResource(R.raw.menu_world2_selected),
                MENU_WORLD_2_SELECTED_TEXTURE);

        // Level textures are built only for the world selected at load time; showWorldMenu
        // rebuilds them for any other world.
        ArrayList<GameWorld> worlds = GameWorld.getWorldList(mContext);
        GameWorld world = worlds.get(mCurrentWorld);
        for (int i = 0; i < NUM_LEVELS_PER_WORLD; i++) {
            Level level = world.getLevel(i);
            // Registers a raw image under each level's texture name first, so
            // createAndAssignTextureToLevel finds that name and takes its replace branch for the
            // normal texture.
            loadTexture(res.openRawResource(R.raw.stupidtrick),
                    level.getTextureName());
            createAndAssignTextureToLevel(level);
        }

        // The preview textures are added only when absent; later changes go through replaceTexture
        // on these same names.
        TextureManager tm = TextureManager.getInstance();
        if (!tm.containsTexture("cat_body")) {
            Texture t = CustomizationUtils.getCatTexture(mContext);
            tm.addTexture("cat_body", t);
        }
		if (!tm.containsTexture("cat_vessel")) {
			Texture t = CustomizationUtils.getSpaceShipTexture(mContext);
			tm.addTexture("cat_vessel", t);
		}

		return true;
	}
	
	/**
	 * Creates a texture only when its name is not yet registered, so a repeated load reuses
	 * existing entries. The createTextTexture overloads below keep the same rule.
	 */
	private void createBlackTextTexture(Resources res, int resId, String name) {
		TextureManager tm = TextureManager.getInstance();
        if (!tm.containsTexture(name)) {
			Texture t = TextureUtils.createBlackMenuFromText(
					res, mContext.getString(resId));
			super.loadTexture(t, name);
		}
	}
	
    /**
     * Two-line variant with a sub text, always enabled.
     */
    private void createTextTexture(Resources res, int resId, int subtextId,
                                   String name) {
        createTextTexture(res, resId, subtextId, name, true);
    }
	
	private void createTextTexture(Resources res, int resId, int subtextId,
                                   String name, boolean enabled) {
		TextureManager tm = TextureManager.getInstance();
        if (!tm.containsTexture(name)) {
			Texture t = TextureUtils.createFromText(
					res, mContext.getString(resId),
					mContext.getString(subtextId), enabled);
			super.loadTexture(t, name);
		}
	}

    private void createTextTexture(Resources res, int resId,
                                   String name) {
        createTextTexture(res, resId, name, true);
    }

	/**
	 * Single-line variant; enabled is passed through to TextureUtils.createFromText.
	 */
	private void createTextTexture(Resources res, int resId,
                                   String name, boolean enabled) {
		TextureManager tm = TextureManager.getInstance();
		if (!tm.containsTexture(name)) {
			Texture t = TextureUtils.createFromText(
					res, mContext.getString(resId), enabled);
			super.loadTexture(t, name);
		}
	}

	/**
	 * indentifyAndAssignObject must run before assignTexturesAndParents, which matches on the
	 * stripped names and attaches children to the mMainMenu roots it found. The preview models
	 * load last and use the cat_body and cat_vessel textures registered in loadTextures.
	 */
	@Override
	protected boolean loadObjects(Context context) {
    	
		items = Loader.load3DS(
                        context.getResources().openRawResource(R.raw.menu_model)
                        ,1.f);
        indentifyAndAssignObject();
        assignTexturesAndParents();
        loadPersonalizationModels(context);

		return true;
	}

    /**
     * Builds a 1x1 plane, lays it flat with a -PI/2 turn about X and moves it to (90, 10, -5). It
     * then hangs the cat and the saved spaceship under it.
     */
    private void loadPersonalizationModels(Context context) {
        mPreview = Primitives.getPlane(1, 1);
        mPreview.rotateX(-(float)(Math.PI/2));
        mPreview.translate(90, 10, -5);

        mCat = Loader.load3DS(
                context.getResources().openRawResource(R.raw.cat_ani_fixingufo)
                ,CAT_SCALE_FACTOR)[0];
        mCat.setTexture("cat_body");
		mCat.setName(CAT);
		mCat.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);
        mPreview.addChild(mCat);

        //Load spaceship.
        mCurrentSpaceshipModel = CustomizationUtils.getSpaceShipModel(mContext);
        loadSpaceshipModel();
    }

	/**
	 * For every loaded object, assigns the texture chosen by name; a null result leaves the
	 * model's own texture. Clickable names get collision checks. Objects with a known block are
	 * made opaque and attached to that block.
	 */
	private void assignTexturesAndParents() {
    	for(int i = 0; i < items.length; i++){
    		String name = items[i].getName();
            Log.d("MainMenuScene", "Loading object: " + name);
    		String texture = getTextureByItemName(name);
            if (texture != null) {
				items[i].setTexture(texture);
			}
			if (isClickable(name)) {
				items[i].setCollisionMode
						(Object3D.COLLISION_CHECK_OTHERS);
			}
            int parentPos = getParentBlockPos(name);
            if (parentPos != -1) {
            	items[i].setTransparency(255);
				mMainMenu[parentPos].addChild(items[i]);
                Log.d("MainMenuScene", "Assigning parent: " + parentPos);
            }
		}
    }

    /**
     * Strips the loader suffix from each name, then finds the three block roots, the two get-it
     * buttons and the stat indicators by prefix. The get-it buttons start hidden and raised by
     * mGetItOffset; validate*Ownership later decides whether they show.
     */
    private void indentifyAndAssignObject() {
        for (int i=0; i < items.length; i++) {
        	items[i].setName(removeTrailingName(items[i].getName()));
        	if(items[i].getName().startsWith("mn_0"))
				mMainMenu[0]= items[i];				
			if(items[i].getName().startsWith(MENU_BOX_1)) {
                mMainMenu[1]= items[i];
            }
            if(items[i].getName().startsWith(MENU_SCROLL_PREFIX+"2"))
				mMainMenu[2] = items[i]; // mn_sc2
            if(items[i].getName().startsWith(MENU_GET_PREFIX+ CAT)){
				mGetCat = items[i];
                mGetCat.translate(0.f, mGetItOffset, 0.f);
                mGetCat.setVisibility(false);
            }
            if(items[i].getName().startsWith(MENU_GET_PREFIX+"ufo")){
                mGetUfo = items[i];
                mGetUfo.translate(0.f, mGetItOffset, 0.f);
                mGetUfo.setVisibility(false);
            }

            validateIndicators(i, "mn_l_F", FUEL_INDICATOR);
            validateIndicators(i, "mn_l_E", LIFE_INDICATOR);
            validateIndicators(i, "mn_l_R", SENSITIVITY_INDICATOR);
            validateIndicators(i, "mn_l_A", ACCEL_INDICATOR);
        }
    }

    /**
     * Stores the item at mIndicators[id][pos] when its name starts with the prefix. The character
     * right after the prefix picks the level: '1' to '3' give 0 to 2, and any other character
     * falls back to 0. Example: 'mn_l_E2' with prefix 'mn_l_E' goes to
     * mIndicators[LIFE_INDICATOR][1].
     */
    private void validateIndicators(int i, String prefix, int id) {
        Log.d("validateIndicators", items[i].getName());
        if (items[i].getName().startsWith(prefix)) {
            Log.d("validateIndicators", "is an indicator");
            int pos = 0;
            char position = items[i].getName().charAt(prefix.length());
            switch (position) {
                case '1' :
                    pos = 0;
                    break;
                case '2' :
                    pos = 1;
                    break;
                case '3' :
                    pos = 2;
                    break;
            }
            mIndicators[id][pos] = items[i];
        }
    }

    /**
     * Cuts the name at the first '_jPCT', so 'mn_2_3_jPCT7' becomes 'mn_2_3'; names without it are
     * returned unchanged.
     */
    private String removeTrailingName(String name) {
        int pos = name.indexOf("_jPCT");
        if (pos != -1) {
            return name.substring(0, pos);
        }
        return name;
    }

    /**
     * Maps an object name to its block. Block 0 takes mn_exit and the main, settings and
     * achievements prefixes. Block 1 takes world entries, the scroll root mn_sc2 and mn_4_0. Block
     * 2 takes other level entries. Everything else, including the roots mn_0 and mn_box1, gets -1.
     * Because mn_sc2 sits under block 1, the level list turns with the world block and also
     * scrolls on its own.
     */
    private int getParentBlockPos(String name) {
		if (!name.equals("mn_exit") && !name.startsWith(MAIN_MENU_PREFIX) &&
                !name.startsWith(MENU_ACHIEVEMENTS_PREFIX) &&
                !name.startsWith(SETTINGS_MENU_PREFIX)) {
			if (name.startsWith(MENU_WORLDS_PREFIX) ||
                    name.equals(MENU_SCROLL_PREFIX + "2") ||
                    name.equals(MENU_LEVELS_PREFIX + "_0")) {
				return 1;
			} else if (name.startsWith(MENU_LEVELS_PREFIX)){
				return 2;
			}
		} else {
			return 0;
		}
		
		return -1;
	}

	/**
	 * Names that get COLLISION_CHECK_OTHERS, so they can be hit by collision checks; all other
	 * objects are left out of those checks.
	 */
	private boolean isClickable(String name) {
		return name.equals("mn_exit")
                || name.equals("mn_back1")
                || name.equals("mn_back2")
                || name.equals("mn_play")
                || name.startsWith(MAIN_MENU_PREFIX)
                || name.startsWith(SETTINGS_MENU_PREFIX)
                || name.startsWith(MENU_WORLDS_PREFIX)
                || name.startsWith(MENU_LEVELS_PREFIX)
                || name.startsWith(MENU_SCROLL_PREFIX)
                || name.startsWith(MENU_CAT_PREFIX)
                || name.startsWith(MENU_SPACESHIP_PREFIX)
                || name.startsWith(MENU_PAINT_PREFIX)
                || name.startsWith(MENU_ACHIEVEMENTS_PREFIX)
				|| name.startsWith(MENU_GET_PREFIX)
				|| name.startsWith(MENU_SPACESHIP_HELP);
	}

    /**
     * Tests in order. The _0 backgrounds come first, so 'mn_4_0' never reaches the level number
     * parsing. Then come worlds, levels, text labels, main and settings entries, with the shared
     * menu texture as the default. For 'mn_4_12' the number is read from index 5, giving 12 and
     * the name 'level_12' unless 12 equals mLevelsMenuPos. A non-numeric suffix makes
     * Integer.valueOf throw.
     */
    private String getTextureByItemName(String name) {
        String textureName;
    	if(name.startsWith(SETTINGS_MENU_PREFIX+"_0") ||
                name.startsWith(MENU_LEVELS_PREFIX+"_0")) {
            textureName = MENU_TEXTURE;
        } else if(name.startsWith(MENU_WORLDS_PREFIX+"_1")) {
            textureName = MENU_WORLD_1_TEXTURE;
        } else if(name.startsWith(MENU_WORLDS_PREFIX+"_2")) {
            textureName = MENU_WORLD_2_TEXTURE;
        } else if (name.startsWith(MENU_LEVELS_PREFIX)) {
            String levelNumber = name.substring(MENU_LEVELS_PREFIX.length()+1);
            int pos = Integer.valueOf(levelNumber);
            if (pos == mLevelsMenuPos) {
                textureName = "level_selected_"+pos;
            } else {
                textureName = "level_"+pos;
            }
        } else if (name.startsWith("t_play")) {
        	textureName = TEXT_PLAY_TEXTURE;
        } else if (name.startsWith("t_back")) {
        	textureName = TEXT_BACK_TEXTURE;
        } else if (name.startsWith(MAIN_MENU_PREFIX)) {
            textureName = getTextureForMainMenu(name);
        } else if (name.startsWith(SETTINGS_MENU_PREFIX)) {
        	textureName = getTextureForSettingsMenu(name);
        } else {
            textureName = MENU_TEXTURE;
        }
    	return textureName;
    }

	/**
	 * Initial labels for the settings rows until an on*Changed callback updates them; unlisted
	 * rows return null and keep the model's texture.
	 */
	private String getTextureForSettingsMenu(String name) {
        if (name.startsWith("mn_2_1")) {
            return MENU_SOUND_ON_TEXTURE;
		} else if (name.startsWith("mn_2_2")) {
			return MENU_CONTROL_NORMAL_TEXTURE;
		} else if (name.startsWith("mn_2_3")) {
            return MENU_CONTROL_SCREEN_TEXTURE;
		} else if (name.startsWith("mn_2_4")) {
			return MENU_VIBRATE_OFF_TEXTURE;
		} else if (name.startsWith("mn_2_5")) {
            return MENU_QUALITY_HIGH_TEXTURE;
        } else {
			return null;
		}
	}

    /**
     * In the simplified menu, slot mn_1_2 shows the control mode and mn_1_4 the sound option.
     * These are the same objects that onControlModeChanged and onSoundStatusChanged update in that
     * mode.
     */
    private String getTextureForMainMenu(String name) {
        if (name.equals(MENU_1_1_TEXTURE)) {
            return MENU_1_1_TEXTURE;
        } else if (name.equals(MENU_1_2_TEXTURE)) {
            if (!SpaceCat.simplifiedMenu()) {
                return MENU_1_2_TEXTURE;
            } else {
                return MENU_CONTROL_NORMAL_TEXTURE;
            }
        } else if (name.equals(MENU_1_3_TEXTURE)) {
            return MENU_1_3_TEXTURE;
        } else if (name.equals(MENU_1_4_TEXTURE)) {
            if (!SpaceCat.simplifiedMenu()) {
                return MENU_1_4_TEXTURE;
            } else {
                return MENU_SOUND_ON_TEXTURE;
            }
        } else if (name.equals("mn_1_5")) {
            return MENU_HELP_TEXTURE;
        } else {
            return null;
        }
    }

    /**
     * Adds every model item and both preview models, then builds them all; the cat and spaceship
     * are added separately because they are not entries of items.
     */
    @Override
	protected void addToWorld(World world) {
		for (int i = 0; i < items.length; i++) {
			world.addObject(items[i]);
		}
		world.addObject(mSpaceship);
        world.addObject(mCat);
		world.buildAllObjects();
    }
	
	/**
	 * Only moves the camera target; onUpdate performs the turn.
	 */
	public void moveToPlayMenu() {
		mCameraTarget.set(mPlayMenuCameraTarget);
	}

	/**
	 * Reloads the settings, then saves the displayed cat and spaceship only if they are installed.
	 * Anything else falls back to the saved positions, and the preview shows them again.
	 */
	public void moveToMainMenu() {
        // The banner hides first; the Settings reload then decides which preview choices are
        // stored.
        hidePillcoinsBanner();
		mCameraTarget.set(mMainMenuCameraTarget);
        mSettings.update();
        if (CustomizationUtils.isCatTextureItemInstalled(mContext,
                mCatTexturePos)) {
            mSettings.setCatTexture(mCatTexturePos);
        } else {
            mCatTexturePos = mSettings.getCatTexturePos();
            replaceTexture("cat_body", CustomizationUtils.getCatTexture(mContext, mCatTexturePos));
        }
        if (CustomizationUtils.isSpaceshipInstalled(mContext,
                mSpaceshipModelPos, mSpaceshipTexturePos)) {
			mSettings.setSpaceshipModelPos(mSpaceshipModelPos);
            mSettings.setSpaceshipTexturePos(mSpaceshipTexturePos);
        } else {
            mSpaceshipModelPos = mSettings.getSpaceshipModelPos();
            mSpaceshipTexturePos = mSettings.getSpaceshipTexturePos();
            mCurrentSpaceshipModel = CustomizationUtils.getSpaceShipModel(mContext);
            loadCurrentSpaceship();
        }
	}

	/**
	 * Reverts unowned previews to the saved choices, refreshes the get-it buttons, turns the
	 * camera and shows the coin banner with the current balance.
	 */
	public void moveToCustomizeMenu() {
        resetCustomizationToPrevious();
        validateCatOwnership();
        validateUfoOwnership();
		mCameraTarget.set(mCustomMenuCameraTarget);
        updatePillCoinsValue();
    }

    /**
     * Slides the banner in only when it is not already visible, so repeated calls do not restart
     * the animation.
     */
    private void displayPillCoinsBanner() {
        View banner = mContext.findViewById(R.id.pillcoins_indicator);
        if (banner.getVisibility() != View.VISIBLE) {
            Animation loadAnimation =
                    AnimationUtils.loadAnimation(mContext, R.animator.slide_down);
            banner.startAnimation(loadAnimation);
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view stays visible while the slide-up runs and is set to GONE when the animation ends; a
     * banner that is already GONE is left alone.
     */
    private void hidePillcoinsBanner() {
        View banner = mContext.findViewById(R.id.pillcoins_indicator);
        if (banner.getVisibility() != View.GONE) {
            Animation loadAnimation =
                    AnimationUtils.loadAnimation(mContext, R.animator.slide_up);
            loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mContext.findViewById(R.id.pillcoins_indicator)
                            .setVisibility(View.GONE);
                }
            });
            banner.startAnimation(loadAnimation);
        }
    }

    /**
     * Reads the balance from PillTreeTools, writes it into the banner text, then shows the banner.
     */
    void updatePillCoinsValue() {
        TextView pillcoins = (TextView) mContext.findViewById(R.id
                .pillcoins_amount);
        pillcoins.setText(String.valueOf(PillTreeTools.loadPillCoins(mContext)));
        displayPillCoinsBanner();
    }

    /**
     * Turns block 0 a quarter turn about Y; isShowingSettings compares against this same float
     * value.
     */
    public void showSettingsMenu() {
		mTargetRotation[0] = (float) (Math.PI/2);
    }

	public void showMainMenu() {
		mTargetRotation[0] = 0.f;
        mTargetRotationY[0]= 0.f;
    }

	/**
	 * Rebuilds all level textures for the chosen world, turns block 1 to the level side, then
	 * restores the saved scroll. The rotation target must be set before scrollLevelToPosition,
	 * which does nothing while mTargetRotation[1] is 0. Block 2 is then placed at the offset
	 * directly, so it does not glide there from its old spot.
	 */
	public void showWorldMenu(int world) {
        mCurrentWorld = world;
        ArrayList<GameWorld> worlds = GameWorld.getWorldList(mContext);
        GameWorld availableWorld = worlds.get(world);
        for (int i = 0; i < NUM_LEVELS_PER_WORLD; i++) {
            Level level = availableWorld.getLevel(i);
            createAndAssignTextureToLevel(level);
        }
		mTargetRotation[1] = (float) (Math.PI/2);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences
                (mContext);
        mScrollPosition = pref.getInt(String.format(PREF_WORLD_SCROLL,
                availableWorld.getName()), 0);
        scrollLevelToPosition(mScrollPosition);
        mMainMenu[2].clearTranslation();
		mMainMenu[2].translate(0.f, mLevelsMenuPos, 0.f);
	}

    public void showWorldSelectionMenu() {
		mTargetRotation[1] = 0.f;
    }

    /**
     * Registers or replaces both the normal and the selected texture of a level, so both names
     * point to freshly built images.
     */
    private void createAndAssignTextureToLevel(Level level) {
        Texture t = level.getTexture(mContext);
        if (TextureManager.getInstance().containsTexture(level.getTextureName
                ())) {
            replaceTexture(level.getTextureName(), t);
        } else {
            loadTexture(t, level.getTextureName());
        }
        t = level.getSelectedTexture(mContext);
        if (TextureManager.getInstance().containsTexture(level
                .getSelectedTextureName())) {
            replaceTexture(level.getSelectedTextureName(), t);
        } else {
            loadTexture(t, level.getSelectedTextureName());
        }
    }

    /**
     * Swaps the sound row texture; the row is mn_2_1 normally and mn_1_4 in the simplified menu.
     * Does nothing when the object is missing, for instance after unload.
     */
    public void onSoundStatusChanged(boolean enabled) {
        Object3D object;
        if (!SpaceCat.simplifiedMenu()) {
            object = getObjectByName("mn_2_1");
        } else {
            object = getObjectByName("mn_1_4");
        }
        if (object != null) {
            if (enabled) {
                object.setTexture(MENU_SOUND_ON_TEXTURE);
            } else {
                object.setTexture(MENU_SOUND_OFF_TEXTURE);
            }
        }
    }

    /**
     * Control types other than the four listed leave the texture unchanged.
     */
    public void onControlTypeChanged(int controlType) {
        Object3D object = getObjectByName("mn_2_3");
        if (object != null) {
            switch (controlType) {
                case Settings.CONTROL_SENSORS:
                    object.setTexture(MENU_CONTROL_SENSORS_TEXTURE);
                    break;
                case Settings.CONTROL_SENSORS_REVERSE:
                    object.setTexture(
                            MENU_CONTROL_SENSORS_REVERSE_TEXTURE);
                    break;
                case Settings.CONTROL_SCREEN:
                    object.setTexture(MENU_CONTROL_SCREEN_TEXTURE);
                    break;
                case Settings.CONTROL_SCREEN_REVERSE:
                    object.setTexture(
                            MENU_CONTROL_SCREEN_REVERSE_TEXTURE);
                    break;
            }
        }
    }

    public void onControlModeChanged(boolean enabled) {
        Object3D object;
        if (!SpaceCat.simplifiedMenu()) {
            object = getObjectByName("mn_2_2");
        } else {
            object = getObjectByName("mn_1_2");
        }
        if (object != null) {
            if (enabled) {
                object.setTexture(MENU_CONTROL_REAL_TEXTURE);
            } else {
                object.setTexture(MENU_CONTROL_NORMAL_TEXTURE);
            }
        }
    }

    public void onVibrationChanged(boolean enabled) {
        Object3D object = getObjectByName("mn_2_4");
        if (object != null) {
            if (enabled) {
                object.setTexture(MENU_VIBRATE_ON_TEXTURE);
            } else {
                object.setTexture(MENU_VIBRATE_OFF_TEXTURE);
            }
        }
    }

    /**
     * Only when the row exists, this also sets jPCT's default to 4 bits per pixel for low quality,
     * which applies to textures created afterwards.
     */
    public void onQualityChanged(boolean high) {
        Object3D object = getObjectByName("mn_2_5");
        if (object != null) {
            Texture.defaultTo4bpp(!high);
            if (high) {
                object.setTexture(MENU_QUALITY_HIGH_TEXTURE);
            } else {
                object.setTexture(MENU_QUALITY_LOW_TEXTURE);
            }
        }
    }

    /**
     * Linear search by exact name; setting i to items.length ends the loop at the first match.
     * Returns null when nothing matches or when unload has cleared items.
     */
    private Object3D getObjectByName(String name) {
        Object3D object = null;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].getName().equals(name)) {
                    object = items[i];
                    i = items.length;
                }
            }
        }
        return object;
    }

    /**
     * movement is counted in steps, so -1 moves the list one BLOCK_SCROLL down.
     */
    public void scrollLevel(int movement) {
        scrollLevelToPosition(mScrollPosition + movement);
    }

    /**
     * Works only while block 1 targets the level side. The offset is position times BLOCK_SCROLL;
     * when it falls out of range it is pulled back one step, and the position is neither stored
     * nor saved. Example: position 1 gives 44 > 8, so the offset becomes 0; position -4 gives -176
     * < -133, so it becomes -132. Accepted positions are saved with commit, which writes
     * synchronously.
     */
    private void scrollLevelToPosition(int position) {
        if (mTargetRotation[1] != 0.f) {
            mLevelsMenuPos = position * BLOCK_SCROLL;
            if (mLevelsMenuPos < MIN_BLOCK_SCROLL) {
                mLevelsMenuPos += BLOCK_SCROLL;
            } else if (mLevelsMenuPos > MAX_BLOCK_SCROLL) {
                mLevelsMenuPos -= BLOCK_SCROLL;
            } else {
                mScrollPosition = position;
                ArrayList<GameWorld> worlds = GameWorld.getWorldList(mContext);
                // The key uses the world's name, so each world keeps its own scroll position.
                String name = worlds.get(mCurrentWorld).getName();
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences
                                (mContext);
                String key = String.format(PREF_WORLD_SCROLL, name);
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt(key, position);
                edit.commit();
            }
        }
    }

    /**
     * A +1 step from the last index wraps to 0, and a -1 step from 0 wraps to the last index. The
     * cat_body texture is replaced in place, then the get-it button is updated for the new choice.
     */
    public void rotateCatTexture(int pos) {
        mCatTexturePos += pos;
        // Wraps around the available cat textures.
        if (mCatTexturePos == CustomizationUtils.NUM_CAT_TEXTURES) {
            mCatTexturePos = 0;
        } else if (mCatTexturePos < 0) {
            mCatTexturePos = CustomizationUtils.NUM_CAT_TEXTURES - 1;
        }
        Texture t = CustomizationUtils.getCatTexture(mContext,mCatTexturePos);
        replaceTexture("cat_body", t);
        validateCatOwnership();
    }
	
	/**
	 * Same wrap as rotateCatTexture, bounded by the current model's numTextures.
	 */
	public void rotateSpaceshipTexture(int pos) {
        mSpaceshipTexturePos += pos;
        if (mSpaceshipTexturePos == mCurrentSpaceshipModel.numTextures()) {
            mSpaceshipTexturePos = 0;
        } else if (mSpaceshipTexturePos < 0) {
            mSpaceshipTexturePos =
                    mCurrentSpaceshipModel.numTextures() - 1;
        }
        Texture t = mCurrentSpaceshipModel.getSpaceShipTexture
                (mContext, mSpaceshipTexturePos);
		replaceTexture("cat_vessel", t);
        validateUfoOwnership();
	}

    /**
     * Loads the current model, gives it the shared cat_vessel texture and the name SPACESHIP, and
     * hangs it under the preview plane. The caller adds it to the world, either addToWorld or
     * loadCurrentSpaceship.
     */
    private void loadSpaceshipModel() {
        int spaceShipModel = mCurrentSpaceshipModel.getModelResId();
        mSpaceship = Loader.load3DS(
                mContext.getResources().openRawResource(spaceShipModel)
                , CAT_SCALE_FACTOR)[0];
        mSpaceship.setTexture("cat_vessel");
        mSpaceship.setName(SPACESHIP);
        mSpaceship.setCollisionMode(Object3D.COLLISION_CHECK_OTHERS);
        mPreview.addChild(mSpaceship);
        updateSpaceshipCharacteristics(mCurrentSpaceshipModel);
    }

	/**
	 * After items is cleared, getObjectByName returns null, so the option callbacks do nothing.
	 */
	@Override
	public void unload() {
		super.unload();
        items = null;
		System.gc();
	}

    /**
     * Any overshoot past the end wraps to 0, and any value below 0 wraps to the last model. The
     * texture position comes from the value saved for that model, then the preview is rebuilt.
     */
    public void rotateSpaceshipModel(int pos) {
        ArrayList<SpaceshipInfo> models = SpaceshipInfo.getSpaceships();
        mSpaceshipModelPos += pos;
        if (mSpaceshipModelPos >= models.size()) {
            mSpaceshipModelPos = 0;
        } else if (mSpaceshipModelPos < 0) {
            mSpaceshipModelPos = models.size() - 1;
        }
        mCurrentSpaceshipModel = models.get(mSpaceshipModelPos);
        mSpaceshipTexturePos = mSettings.getSpaceshipTexturePos
                (mSpaceshipModelPos);
        loadCurrentSpaceship();
    }

    /**
     * Replaces the shared texture first, then swaps the model inside the mWorld lock. onUpdate
     * takes the same lock, so it never runs with the old model removed and the new one not yet
     * added.
     */
    private void loadCurrentSpaceship() {
        Texture t = mCurrentSpaceshipModel.getSpaceShipTexture
                (mContext, mSpaceshipTexturePos);
        replaceTexture("cat_vessel", t);
        synchronized (mWorld) {
            mPreview.removeChild(mSpaceship);
            mWorld.removeObject(mSpaceship);
            loadSpaceshipModel();
            mWorld.addObject(mSpaceship);
        }
        validateUfoOwnership();
        updateSpaceshipCharacteristics(mCurrentSpaceshipModel);
    }

    /**
     * Hides levels 1 and 2 of every stat, then relies on switch fall-through: EASY shows levels 2
     * and 1, MEDIUM shows level 1, and any other value shows neither. Level 0 is never changed
     * here.
     */
    private void updateSpaceshipCharacteristics(SpaceshipInfo info) {
        for (int i = 0; i < 4; i++) {
            for (int j = 1; j < 3; j++) {
                mIndicators[i][j].setVisibility(false);
            }
        }
        switch (info.getFuelDifficulty()) {
            case EASY :
                mIndicators[FUEL_INDICATOR][2].setVisibility(true);
            case MEDIUM:
                mIndicators[FUEL_INDICATOR][1].setVisibility(true);
        }
        switch (info.getLifeDifficulty()) {
            case EASY :
                mIndicators[LIFE_INDICATOR][2].setVisibility(true);
            case MEDIUM:
                mIndicators[LIFE_INDICATOR][1].setVisibility(true);
        }
        switch (info.getSensibilityDifficulty()) {
            case EASY :
                mIndicators[SENSITIVITY_INDICATOR][2].setVisibility(true);
            case MEDIUM:
                mIndicators[SENSITIVITY_INDICATOR][1].setVisibility(true);
        }
        switch (info.getEngineDifficulty()) {
            case EASY :
                mIndicators[ACCEL_INDICATOR][2].setVisibility(true);
            case MEDIUM:
                mIndicators[ACCEL_INDICATOR][1].setVisibility(true);
        }
    }

    /**
     * Recomputes the ad offsets and applies them again; the get-it translations are cleared first,
     * so the offset does not add up over several resumes. Setting mCameraTarget.y to the new
     * offset keeps it equal to the rebuilt targets, so the isOn*Screen checks still match. The
     * second world texture is rebuilt and the ownership buttons refreshed.
     */
    @Override
    public void onResume(Activity activity) {
        calculateOffsets(mContext);
        getWorld().getCamera().setPosition(0.f, mOffsetY, 0.f);
        mGetCat.clearTranslation();
        mGetCat.translate(0.f, mGetItOffset, 0.f);
        mGetUfo.clearTranslation();
        mGetUfo.translate(0.f, mGetItOffset, 0.f);
        mCameraTarget.y = mOffsetY;
        Texture world2 = TextureUtils.createWorldTexture(mContext, R.raw
                .menu_world2);
        replaceTexture(MENU_WORLD_2_TEXTURE, world2);
        validateCatOwnership();
        validateUfoOwnership();
    }

    /**
     * Snaps block 2 to its stored offset once loading completes, so the first frames do not
     * animate it.
     */
    @Override
    protected void onLoadCompleted() {
        super.onLoadCompleted();
        mMainMenu[2].clearTranslation();
        mMainMenu[2].translate(0.f, mLevelsMenuPos, 0.f);
    }

    /**
     * The get-it button shows only while the displayed choice is not installed.
     */
    void validateUfoOwnership() {
        mGetUfo.setVisibility(!isDisplayedSpaceshipInstalled());
    }

    void validateCatOwnership() {
        mGetCat.setVisibility(!isDisplayedCatInstalled());
    }

    public boolean isDisplayedSpaceshipInstalled() {
        return CustomizationUtils.isSpaceshipInstalled(mContext,
                mSpaceshipModelPos, mSpaceshipTexturePos);
    }

    public boolean isDisplayedCatInstalled() {
        return CustomizationUtils.isCatTextureItemInstalled(mContext,
                mCatTexturePos);
    }

    /**
     * Re-reads Settings and reverts only the displayed parts that are not installed; installed
     * previews stay as they are.
     */
    public void resetCustomizationToPrevious() {
        mSettings.update();
        if (!isDisplayedCatInstalled()) {
            mCatTexturePos = mSettings.getCatTexturePos();
            Texture t = CustomizationUtils.getCatTexture(mContext,mCatTexturePos);
            replaceTexture("cat_body", t);
            validateCatOwnership();
        }
        if (!isDisplayedSpaceshipInstalled()) {
            mSpaceshipModelPos = mSettings.getSpaceshipModelPos();
            mSpaceshipTexturePos = mSettings.getSpaceshipTexturePos();
            mCurrentSpaceshipModel = CustomizationUtils.getSpaceShipModel(mContext);
            loadCurrentSpaceship();
        }
    }

    public String getCurrentCatTextureName() {
        return CustomizationUtils.getCatTextureName(mCatTexturePos);
    }

    public String getCurrentUfoTextureName() {
        return mCurrentSpaceshipModel.getTextureName(mSpaceshipTexturePos);
    }

    public boolean isOnCustomizeScreen() {
        return mCameraTarget.equals(mCustomMenuCameraTarget);
    }

    public boolean isOnLevelsScreen() {
        return mCameraTarget.equals(mPlayMenuCameraTarget);
    }

    /**
     * Exact float comparison works because every target for block 0 is assigned from this same
     * cast expression, or 0.
     */
    public boolean isShowingSettings() {
        return mTargetRotation[0] == (float) (Math.PI / 2);
    }

    /**
     * True only when the camera faces the play side and block 1 targets the level side.
     */
    public boolean isShowingLevels() {
        return isOnLevelsScreen() && mTargetRotation[1] == (float) (Math.PI /
                2);
    }

    /**
     * A quarter turn in the opposite direction from showSettingsMenu.
     */
    public void showAchievements() {
	    mTargetRotation[0] = (float) (-Math.PI / 2);
    }

    public boolean isShowingAchevements(){
		return mTargetRotation[0] == (float) (-Math.PI / 2);
	}

    public SpaceshipInfo getSpaceshipInfo() {
        return mCurrentSpaceshipModel;
    }

	public boolean isOnMainScreen() {
		return mCameraTarget.equals(mMainMenuCameraTarget);
	}

    public void onSelectedSettingChanged(int position) {

        markSelectedByNamePrefix("mn_2_", position);
    }

    /**
     * position is 0-based while names are 1-based: position 2 highlights prefix plus '3' and dims
     * the other names up to NUM_OPTIONS_ON_SCREEN. Names with no object are skipped.
     */
    private void markSelectedByNamePrefix(String prefix, int position) {
        for (int i = 0; i < MainMenuSceneController.NUM_OPTIONS_ON_SCREEN; i++) {
            Object3D object = getObjectByName(prefix + (i + 1));
            if (object != null) {
                if (i == position) {
                    highlight(object);
                } else {
                    unhighlight(object);
                }
            }
        }
    }

    /**
     * The dimmed and selected states differ only in transparency value, 10 against 7.
     */
    private void unhighlight(Object3D object) {
        object.setTransparency(10);
    }

    private void highlight(Object3D object) {
        object.setTransparency(7);
    }

    public void onSelectedMainChanged(int position) {
        markSelectedByNamePrefix("mn_1_", position);
    }

    /**
     * Position 0 selects world 1 and any other value selects world 2; both world objects must
     * exist in the loaded model.
     */
    public void onSelectedWorldChanged(int position) {
        if (position == 0) {
            getObjectByName(MENU_WORLDS_PREFIX + "_1").setTexture
                    (MENU_WORLD_1_SELECTED_TEXTURE);
            getObjectByName(MENU_WORLDS_PREFIX + "_2").setTexture
                    (MENU_WORLD_2_TEXTURE);
        } else {
            getObjectByName(MENU_WORLDS_PREFIX + "_1").setTexture
                    (MENU_WORLD_1_TEXTURE);
            getObjectByName(MENU_WORLDS_PREFIX + "_2").setTexture
                    (MENU_WORLD_2_SELECTED_TEXTURE);

        }
    }

    /**
     * Level index i maps to object mn_4_(i+1), so position 0 is mn_4_1; levels with no object are
     * skipped.
     */
    public void onSelectedLevelChanged(int position) {
        ArrayList<GameWorld> worlds = GameWorld.getWorldList(mContext);
        GameWorld availableWorld = worlds.get(mCurrentWorld);
        for (int i = 0; i < NUM_LEVELS_PER_WORLD; i++) {
            Level level = availableWorld.getLevel(i);
            Object3D levelItem = getObjectByName(MENU_LEVELS_PREFIX + "_" + (i+1));
            if (levelItem != null) {
                if (i == position) {
                    levelItem.setTexture(level.getSelectedTextureName());
                } else {
                    levelItem.setTexture(level.getTextureName());
                }
            }
        }
    }

    /**
     * The rows are the cat, spaceship and paint arrows. The selected row's pair is highlighted and
     * the other pairs are dimmed; all six arrow objects must exist in the loaded model.
     */
    public void onSelectedCustomizeItemChanged(int position) {
        String[][] customizeMenuItems = new String[3][2];
        customizeMenuItems[0] = new
                String[]{MENU_CAT_NEXT, MENU_CAT_PREV};
        customizeMenuItems[1] =
                new String[]{MENU_SPACESHIP_NEXT,
                        MENU_SPACESHIP_PREV};
        customizeMenuItems[2] = new
                String[]{MENU_PAINT_NEXT, MENU_PAINT_PREV};
        for (int i = 0; i < customizeMenuItems.length; i++) {
            if (i == position) {
                highlight(getObjectByName(customizeMenuItems[i][0]));
                highlight(getObjectByName(customizeMenuItems[i][1]));
            } else {
                unhighlight(getObjectByName(customizeMenuItems[i][0]));
                unhighlight(getObjectByName(customizeMenuItems[i][1]));
            }
        }
    }
}
