package com.quabefen.spacecat.game;

import android.app.Activity;
import android.content.res.Resources;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.data.SpaceshipInfo;
import com.quabefen.spacecat.game.behavior.AirStreamBehavior;
import com.quabefen.spacecat.game.behavior.ObjectType;
import com.quabefen.spacecat.game.behavior.RotatingBehavior;
import com.quabefen.spacecat.game.behavior.SlidingBehavior;
import com.threed.jpct.Animation;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.HashMap;
import java.util.Random;

/**
 * Represents the control cat. The user controls the cat (or its ship) using a {@link GameInputController}.
 * This class contains the code for simulating the cat motions depending on the control mode.
 * It can also keep track of the current health and fuel.
 *
 */
public class SpaceCat extends Object3D {

    private static final long serialVersionUID = 1L;

    public static final int CAT_SPHERICAL_RADIUS = 39;

    public static final String CAT_ANIMATION_FIX_UFO = "fixUfo";
    public static final String CAT_ANIMATION_HIDE = "hide";
    public static final String CAT_ANIMATION_HIT = "hit";
    public static final String CAT_ANIMATION_HIT_UFO = "hitUfo";
    public static final String CAT_ANIMATION_LICK = "lick";
    public static final String CAT_ANIMATION_LOOK = "look";
    public static final String CAT_ANIMATION_LOSE = "lose";
    public static final String CAT_ANIMATION_WIN = "win";
    public static final String CAT_ANIMATION_ZAS = "zas";

    /**
     * Indicates the speed to be considered as a landing.
     */
    private static final float MAX_SPEED_LANDING = 1.5f;

    /**
     * Max speed the Cat's ship can be and hit any object without losing life.
     */
    private static final float MAX_SPEED_HIT_UNHARMED = MAX_SPEED_LANDING;

    private static final boolean SHOW_COLLISION_SPHERE = false;

    /**
     * Fuel the cat starts with. 
     */
    private static final float MAX_FUEL = 50000.0f;
    /**
     * The life the cat starts with.
     */
    private static final float MAX_LIFE = 20.0f; 

    /**
     * Below this horizontal speed, a blocked horizontal movement stops instead of bouncing.
     */
    private static final float MIN_HORIZONTAL_SPEED = 1.0f;
    
    /**
     * We will not consider the cat has landed if it is moving at an speed greater then this value.
     */
    private static final float MIN_VERTICAL_SPEED = 0.1f;
    
    /**
     * We will notify when the cat moves if the factor of movement is above this value
     */
    private static final float SPEED_FOR_NOTIFICATION = 2.5f;

    /**
     * We will not consider the cat has taken off if it is moving slow then this speed.
     */
    private static final float SPEED_FOR_TAKING_OFF = .5f;

    /**
     * How much we modify the Cat's rotation (based on a direction changed)
     */
    private static final float ROTATION_STEP = .05f;

    /**
     * Everytime we have a collision, apply a factor of absortion.
     */
    private static final float COLISION_ABSORTION_FACTOR = .3f;
    
    /**
     * This flag is used to control if we'll use a more "realistic" physic model (or more "fluid", if false).
     */
    private boolean mRealisticControl;
    
    /**
     * The body to use for detecting collisions
     */
    private Object3D mCollisionBody;
    
    /**
     * The geometry for the cat object.
     */
    private Object3D mCat;
    
    /**
     * The spaceship geometry.
     */
    private Object3D mSpaceship;
    
    /**
     * The texture name for the Cat body texture.
     */
    public static final String CAT_BODY_TEXTURE = "cat_body";
    
    /**
     * The texture name for the rocket texture.
     */
    public static final String CAT_SPACESHIP_TEXTURE = "cat_vessel";
    
    /**
     * The name used for the collision object
     */
    public static final String CAT_COLLISION_NAME = "cat_collision";
    
    public static final String NAME_INSIDE_WORLD = "vessel";

    public static final String CAT_NAME_INSIDE_WORLD = "cat";
    
    /**
     * The speed on the x axis.
     */
    private float speedX;
    
    /**
     * The speed on the y axis.
     */
    private float speedY;  
    
    /**
     * A variable used for calculating z rotation and movement.
     */
    private float mCurrentRotation;
    
    /**
     * A variable used for calculating y rotation and movement.
     */
    private float mCurrentRotationY;
    
    /**
     * The target rotation.
     */
    private float mTargetRotationY;
    
    /**
     * The factor the change of the speed will effect the speed.
     */
    private float mSpaceshipEngineModifier;
    
    /**
     * The correction we have to create in the rotation manually if any airstream influenced it.
     */
    private float mTargetAngleModifier;

    /**
     * The flag is collisioning.
     */
    private boolean mIsCollisioning;
    
    /**
     * A flag indicating we had a collision (needed when sliding with a bad framerate)
     */
    private boolean mWasCollisioning;
    
    /**
     * Flag indicating if we are in the middle of adjusting the cat position after a collision.
     */
    private boolean mAdjustingCollisions;

    /**
     * Whether the last detected collision involved a solid object.
     */
    private boolean mCollisionIsBlocking;

    /**
     * The name of the current animation.
     */
    private String mCurrentAnimation;
    
    /**
     * The lenght of the current animation playing.
     */
    private float mCurrentAnimationLenght = 900f;

    /**
     * A reference to an activity.
     */
    private Activity mActivity;

    /**
     * A random generator.
     */
    private Random mRandom;

    /**
     * A map from name to the CAT's animation.
     */
    private HashMap<String, Animation> animations = new HashMap<String, Animation>();

    /**
     * The name of the next animation wanted.
     */
    private String mNextAnimation = null;

    /**
     * The current animation time.
     */
    private long mCurrentAnimationTime = 1000;

    private SmokeParticleSystem mSmokeParticleSystem;
    private SparksParticleSystem mSparksParticleSystem;
    
    private float mCurrentFuel = MAX_FUEL;
    private float mLife = MAX_LIFE;

    /**
     * A temporal variable to avoid calls to the garbage colector.
     */
    private SimpleVector mTmp = new SimpleVector();

    private SimpleVector mTargetMovement = new SimpleVector();
    private SimpleVector mTargetPos = new SimpleVector();

    private boolean mLanded;
    private boolean mGoalPadTouched;

    private boolean mLandedOnPad;

    private XmlSceneController mController;
    private float mMaxSpeedHitUnharmed;

    /**
     * This is static, so it switches the collision method for every instance.
     */
    public static boolean SAFE_COLLISIONS = false;

    /**
     * Whether the engine is currently running.
     */
    private boolean mMotorWorking;

    private boolean mFuelLowNotified;

    private boolean mRefueling;

    private float mMaxFuel;

    private float mMaxLife;

    private float mFuelChargingFactor;

    private boolean mNotifyMovement;

    private boolean mCanPush;

    private float mModifiedRotationStep;

    private boolean mHighQuality;


    public SpaceCat(Activity activity, XmlSceneController controller, boolean realisticControl) {
        super(Primitives.getPlane(1, 1));
        // This plane will be used to check collisions avoiding rotations of the 3D model.
        mCollisionBody = Primitives.getPlane(1, 1);
        mCollisionBody.translate(0, 0, 17);

        mCollisionBody.setName(CAT_COLLISION_NAME);
        addChild(mCollisionBody);
        
        mActivity = activity;
        mRealisticControl = realisticControl;
        mRandom = new Random();
        mCollisionIsBlocking = true;

        // reset() must run before loadAnimations() and the particle systems below, because it is
        // what reads mHighQuality from Settings; it also sets the starting rotation, position,
        // fuel and life.
        reset();
        
        mSpaceship = getSpaceshipModel(activity);
        addChild(mSpaceship);
        
        loadAnimations(activity.getResources());
        addChild(mCat);
        
        // The textures for the CAT and its Vessel are created on top of the ones already loaded for the
        // game.
        TextureManager tm = TextureManager.getInstance();
        // Textures are shared by name in the TextureManager singleton, so they are created once
        // across all cat instances.
        if (!tm.containsTexture(CAT_BODY_TEXTURE)) {
            Texture map = CustomizationUtils.getCatTexture(mActivity);
            tm.addTexture(CAT_BODY_TEXTURE, map);
        }
        
        if (!tm.containsTexture(CAT_SPACESHIP_TEXTURE)) {
            Texture map = CustomizationUtils.getSpaceShipTexture(mActivity);
            tm.addTexture(CAT_SPACESHIP_TEXTURE, map);
        }

        mSpaceship.setTexture(CAT_SPACESHIP_TEXTURE);
        mCat.setTexture(CAT_BODY_TEXTURE);
        
        mCollisionBody.setCollisionMode(Object3D.COLLISION_CHECK_SELF);
        setName(NAME_INSIDE_WORLD);
        mCat.setName(CAT_NAME_INSIDE_WORLD);

        mController = controller;

        if (mHighQuality) {
            mSmokeParticleSystem = new SmokeParticleSystem(activity.getResources());
            mSparksParticleSystem = new SparksParticleSystem(activity.getResources());
        }
    }

    /**
     * Returns the model for the spaceship chosen by the user
     * @param activity a reference to an activity
     * @return the model for the ship indicated by the user in the preferences
     */
    private Object3D getSpaceshipModel(Activity activity) {
        SpaceshipInfo spaceshipInfo =  CustomizationUtils.getSpaceShipModel(activity);
        int spaceshipResId = spaceshipInfo.getModelResId();
        return Loader.load3DS(activity.getResources().openRawResource(spaceshipResId), 1f)[0];
    }
    
    public void reset() {
        // By default, the CAT looks up, so we have to take into account this rotation.
        rotateX(-(float) Math.PI / 2);
        translate(0, 89, 0);

        mFuelLowNotified = false;

        mLandedOnPad = true;
        mLanded = true;
        mGoalPadTouched = false;
        mNotifyMovement = true;
        mRefueling = false;
        
        SpaceshipInfo spaceshipInfo = CustomizationUtils.getSpaceShipModel(mActivity);
        mSpaceshipEngineModifier = spaceshipInfo.getEngineModifier();
        mModifiedRotationStep = ROTATION_STEP * spaceshipInfo.getSensibilityModifier();
        switch (spaceshipInfo.getFuelDifficulty()) {
            case EASY:
                mMaxFuel = 3.0f * MAX_FUEL;
                break;
            case MEDIUM:
                mMaxFuel = 2.0f * MAX_FUEL;
                break;
            case HARD:
                mMaxFuel = MAX_FUEL;
                break;
        }
        switch (spaceshipInfo.getLifeDifficulty()) {
            case EASY:
                mMaxLife = 6.0f * MAX_LIFE;
                // On EASY, life is 120 and impacts up to a combined speed of 2.25 cause no damage.
                mMaxSpeedHitUnharmed = 1.5f * MAX_SPEED_HIT_UNHARMED;
                break;
            case MEDIUM:
                mMaxLife = 2.0f * MAX_LIFE;
                mMaxSpeedHitUnharmed = 1.25f * MAX_SPEED_HIT_UNHARMED;
                break;
            case HARD:
                mMaxLife = MAX_LIFE;
                mMaxSpeedHitUnharmed = MAX_SPEED_HIT_UNHARMED;
                break;
        }
        if (mRealisticControl) {
            // Realistic control doubles the tank again; on EASY that gives 300000.
            mMaxFuel *= 2.0f;
        }
        // A full refill from empty takes 2500 time units whatever the tank size. On HARD in fluid
        // mode, that is 50000 / 2500 = 20 per unit.
        mFuelChargingFactor = mMaxFuel / 2500.0f;
        mCurrentFuel = mMaxFuel;
        mLife = mMaxLife;

        Settings settings = new Settings(mActivity);
        mHighQuality = settings.isHighQualityEnabled();
    }
    
	private void loadAnimations(Resources res) {
	    if (mHighQuality) {
            loadAnimation(res, CAT_ANIMATION_HIDE, R.raw.cat_ani_hide);
            loadAnimation(res, CAT_ANIMATION_LICK, R.raw.cat_ani_lick);
            loadAnimation(res, CAT_ANIMATION_HIT_UFO, R.raw.cat_ani_hitufo);
            loadAnimation(res, CAT_ANIMATION_FIX_UFO, R.raw.cat_ani_fixingufo);
            loadAnimation(res, CAT_ANIMATION_LOOK, R.raw.cat_ani_lookingarround);
            loadAnimation(res, CAT_ANIMATION_ZAS, R.raw.cat_ani_zas);
            loadAnimation(res, CAT_ANIMATION_WIN, R.raw.cat_ani_win);
            loadAnimation(res, CAT_ANIMATION_LOSE, R.raw.cat_ani_lose);
            loadAnimation(res, CAT_ANIMATION_HIT, R.raw.cat_ani_hit);
	    } else {
	        // Just load the first frame for the hit animation. That way, we have a valid mCat.
	        mCat = Loader.load3DS(res.openRawResource(R.raw.cat_ani_hit), 1f)[0].cloneObject();
	    }
	}

	/**
	 * Loads the animation whose name and resourceId are given, using the names of the 3DS objects contained
	 * inside the file.
	 */
	private void loadAnimation(Resources res, String name, int resId) {
		Object3D[] animationFrames = Loader.load3DS(res.openRawResource(resId), 1f);
		
		// The first frame of the first loaded animation becomes the displayed cat mesh. It is
		// cloned so it is not one of the keyframe objects.
		if (mCat == null) {
			mCat = animationFrames[0].cloneObject();
		}
		
		for (int i = 0; i < animationFrames.length; i++) {
			animationFrames[i].build();
		}
		
		Animation animation = loadAnimation(name, animationFrames);
		// mHighQuality is checked under the same lock that onLowMemory() uses, so an animation is
		// not stored after the map has been cleared.
		synchronized(animations) {
		    if (mHighQuality) {
		        animations.put(name, animation);
		    }
		}
	}
	
	private Animation loadAnimation(String name, Object3D[] animatedObjectFrames) {
		Animation animation = new Animation(animatedObjectFrames.length);
		animation.createSubSequence(name);
		
		for (int i = 0; i < animatedObjectFrames.length; i++) {
			animation.addKeyFrame(animatedObjectFrames[i].getMesh());
		}

		animation.setClampingMode(1);
		animation.setInterpolationMethod(0);				
		return animation;
	}

	public void addToWorld(World world) {
	    world.addObject(this);
	    world.addObject(mCat);
	    world.addObject(mSpaceship);
	    world.addObject(mCollisionBody);
	    if (mHighQuality) {
	        switchAnimation();
	        mCat.animate(0f);
	    }
	    mCat.build();
	    if (mHighQuality) {
            mSmokeParticleSystem.build(world);
            mSmokeParticleSystem.addToWorld(world);
	    
            mSparksParticleSystem.build(world);
            mSparksParticleSystem.addToWorld(world);
	    }
    }

	
	public void onUpdate(long frameTime, GameInputController inputController) {
	    // Sliders and fans turn off the push-out for the rest of this frame; both flags are
	    // re-armed here every update.
	    mCanPush = true;
	    mAdjustingCollisions = false;

	    onUpdateSpeedAndEngine(frameTime, inputController);
	    
        // Gravity, where positive speedY is downward. With frameTime 16, this adds 0.032 per
        // frame, while the engine subtracts 0.064 times the engine modifier.
        speedY += (0.002f * frameTime);  		
		
		if (!mLanded) {
		    // We can't control the rotation of the Cat if he's landed.
            float angle = inputController.getTargetAngle(frameTime) - mTargetAngleModifier;
            calculateCurrentRotation(angle);
            // The airstream correction is used for one rotation update and then discarded.
            mTargetAngleModifier = 0;
            if (!mRealisticControl) {
                // In fluid mode, horizontal speed is set directly from the tilt each frame rather
                // than accumulated.
                speedX = (float) (-(0.2f * frameTime) * Math.sin(mCurrentRotation) * mSpaceshipEngineModifier);
                mTargetRotationY = -mCurrentRotation;
            }
		} else {
            calculateCurrentRotation(0.0f);
		}

		onUpdateAnimation(frameTime);
		
		checkForCollisionsAndMove();
		
		if (mGoalPadTouched && isLandedProperly() &&
                !isAnimationScheduled(CAT_ANIMATION_WIN) &&
                !isAnimationScheduled(CAT_ANIMATION_LOSE)) {
            playWinAnimation();
            mController.onGameEvent(GameEvent.CAT_WINS);
		}
		
		if (mLandedOnPad && isLandedProperly()) {
            if (!mRefueling) {
                mController.onGameEvent(GameEvent.START_REFUELING);
                mRefueling = true;
            }
            mCurrentFuel += frameTime * mFuelChargingFactor;
		    // Once full, each later update on the pad clamps again and repeats STOP_REFUELING,
		    // because mRefueling stays true.
		    if (mCurrentFuel > mMaxFuel) {
		        mCurrentFuel = mMaxFuel;
		        mController.onGameEvent(GameEvent.STOP_REFUELING);
		    }
		}
		
		if (mHighQuality) {
		    mSmokeParticleSystem.onUpdate(frameTime, mMotorWorking, mCat.getTransformedCenter(mTmp),
		        mCurrentRotation);
            mSparksParticleSystem.onUpdate(frameTime);
		}
	}

    private boolean isAnimationScheduled(String animantionName) {
        return mCurrentAnimation != null && mCurrentAnimation.equals(animantionName) ||
                mNextAnimation != null && mNextAnimation.equals(animantionName);
    }

    private void onUpdateSpeedAndEngine(long frameTime, GameInputController inputController) {
        mMotorWorking = inputController.isEngineEnabled();
        if (mMotorWorking) {
            if (mCurrentFuel > 0) {
                // Fuel is only checked before burning, so the last burn can take it below zero;
                // getFuel() can then return a slightly negative ratio.
                mCurrentFuel -= 2 * frameTime * mSpaceshipEngineModifier;
                // FUEL_LOW is sent once when fuel drops under 40%; touching a landing pad re-arms
                // it.
                if (mCurrentFuel < .4 * mMaxFuel && !mFuelLowNotified) {
                    mController.onGameEvent(GameEvent.FUEL_LOW);
                    mFuelLowNotified = true;
                }
            } else {
                mMotorWorking = false;
                mController.onGameEvent(GameEvent.ENGINE_OUT_OF_FUEL);
            }
        }
        if (mMotorWorking) {
            if (!mRealisticControl) {
                speedY -= (0.004f * frameTime) * mSpaceshipEngineModifier;
            } else {
        	    speedY -= (0.004f * frameTime * Math.cos(mCurrentRotation)) * mSpaceshipEngineModifier;
                speedX -= (0.004f * frameTime * Math.sin(mCurrentRotation)) * mSpaceshipEngineModifier;
                updateTargetRotationY();
            }
        }
    }

    private void updateTargetRotationY() {
        // Clamping to [-1, 1] keeps asin from returning NaN. For example, speedX 2.5 tilts the
        // ship asin(0.5), about 0.524 rad.
        float tmp = speedX / 5f;
        if (tmp > 1f) tmp = 1f;
        if (tmp < -1f) tmp = -1f;
        mTargetRotationY = (float) Math.asin(tmp);
    }

    private void onUpdateAnimation(long frameTime) {
        if (mHighQuality) {
            mCurrentAnimationTime += frameTime;
            float time = mCurrentAnimationTime / mCurrentAnimationLenght;
            if (time >= 0) {
                mCat.animate(time);
            }
            if (time > 1f) {
                switchAnimation();
            }
        }
    }

    private void switchAnimation() {
        // Win and lose are final. Because the time is not reset, this branch is reached again on
        // every later update, so the completed event repeats each frame.
        if (mCurrentAnimation != null) {
            // Just notify the controller the death and victory animation just played.
            if (mCurrentAnimation.equals(CAT_ANIMATION_WIN)) {
                mController.onGameEvent(GameEvent.CAT_WINS_COMPLETED);
                return;
            } else if (mCurrentAnimation.equals(CAT_ANIMATION_LOSE)) {
                mController.onGameEvent(GameEvent.CAT_DEAD_COMPLETED);
                return;
            }
        }
        if (mNextAnimation != null) {
            mCurrentAnimation = mNextAnimation;
            mNextAnimation = null;
            mCurrentAnimationTime = 0;
        } else {
            mCurrentAnimation = getRandomAnimation();
            // An idle animation waits 2000 to 3999 time units before it starts. While the time is
            // negative, onUpdateAnimation() skips animate(), and setNextAnimation() replaces the
            // idle animation at once.
            mCurrentAnimationTime = -mRandom.nextInt(2000) - 2000;
        }
        mCurrentAnimationLenght = getAnimationLength(mCurrentAnimation);
        mCat.setAnimationSequence(animations.get(mCurrentAnimation));
        mCat.animate(0f);
    }

    private float getAnimationLength(String animation) {
        float length = 3000f;
        if (animation.equals(CAT_ANIMATION_LICK)) {
            length = 2500f;
        } else if (animation.equals(CAT_ANIMATION_ZAS)) {
            length = 1500f;
        } else if (animation.equals(CAT_ANIMATION_LOSE)) {
            length = 2500f;
        } else if (animation.equals(CAT_ANIMATION_HIT)) {
            length = 2000f;
        } 
        return length;
    }

    private String getRandomAnimation() {
        switch(mRandom.nextInt(5)) {
            case 0: 
                return CAT_ANIMATION_LICK;
            case 1:
                return CAT_ANIMATION_FIX_UFO;
            case 2: 
                return CAT_ANIMATION_HIT_UFO;
            case 3: 
                return CAT_ANIMATION_LOOK;
        }
        return CAT_ANIMATION_HIDE;
    }
    
    public void playWinAnimation() {
        if (mHighQuality) {
            setNextAnimation(CAT_ANIMATION_WIN, false);
        } else {
            mController.onGameEvent(GameEvent.CAT_WINS_COMPLETED);
        }
    }

    public void playLoseAnimation() {
        if (mHighQuality) {
            setNextAnimation(CAT_ANIMATION_LOSE, true);
        } else {
            mController.onGameEvent(GameEvent.CAT_DEAD_COMPLETED);
        }
    }

    public void setNextAnimation(String animation, boolean cancelCurrent) {
        // Nothing replaces a playing lose animation or a scheduled win animation.
        if ((mCurrentAnimation != null && mCurrentAnimation.equals(CAT_ANIMATION_LOSE)) ||
                isAnimationScheduled(CAT_ANIMATION_WIN)) {
            return;
        }
        if (!animation.equals(CAT_ANIMATION_HIT) && animation.equals(mCurrentAnimation)) {
            return;
        }
        // A hit animation can only restart itself after 1500 units of the current hit; other
        // animations never restart themselves.
        if (animation.equals(CAT_ANIMATION_HIT) && mCurrentAnimation != null &&
                mCurrentAnimation.equals(CAT_ANIMATION_HIT) && mCurrentAnimationTime < 1500) {
            return;
        }
        if (cancelCurrent || mCurrentAnimationTime < 0) {
            mCurrentAnimation = animation;
            mCurrentAnimationLenght = getAnimationLength(mCurrentAnimation);
            mCat.setAnimationSequence(animations.get(mCurrentAnimation));
            mCurrentAnimationTime = 0;
        } else {
            mNextAnimation = animation;
        }
    }

    private boolean isLandedProperly() {
        // A proper landing also requires the tilt to be under 0.02 rad, about 1.15 degrees.
        return mLanded && Math.abs(mCurrentRotation) < 0.02;
    }

    private void checkForCollisionsAndMove() {
        float speedSum = Math.abs(speedY) + Math.abs(speedX); 
        // CAT_MOVES is sent at most once per reset, when |speedX| + |speedY| first exceeds 2.5.
        if (mNotifyMovement && speedSum > SPEED_FOR_NOTIFICATION) {
            mNotifyMovement = false;
            mController.onGameEvent(GameEvent.CAT_MOVES);
        }
        
        mTargetMovement.set(speedX, speedY, 0);
        
		mIsCollisioning = checkCollisions(mTargetMovement);
		if (!mIsCollisioning) {
            translate(mTargetMovement);
            mIsCollisioning = false;
	        mWasCollisioning = false;
		} else {
		    if (!mCollisionIsBlocking) {
        		translate(mTargetMovement);
        	} else {
        		processCollision();
        	}
        
        	// The death checks run only on frames where a collision was detected.
        	if (mLife <= 0 && !isAnimationScheduled(CAT_ANIMATION_LOSE)) {
        	    mController.onGameEvent(GameEvent.CAT_DEAD);
        	    playLoseAnimation();
        	}

        	if (mCurrentFuel <= 0 && mLanded && !mLandedOnPad && !mGoalPadTouched) {
                mController.onGameEvent(GameEvent.CAT_DEAD);
                playLoseAnimation();
        	}
		}

		// The rotation is rebuilt from scratch each frame in the order base X (the model faces
		// up), then yaw Y, then tilt Z; changing the order changes the result.
		clearRotation();
		rotateX(-(float) Math.PI / 2);
        rotateY(mCurrentRotationY);
        rotateZ(mCurrentRotation);
	}
	
	private boolean checkCollisions(SimpleVector movement) {
	    boolean collided = false;
        // Reset before each probe; the controller's sphere test calls back into
        // onCollisionWithObject(), which ORs in each hit object's solidity.
        mCollisionIsBlocking = false;
	    if (SAFE_COLLISIONS) {
	        // just call jPCT's built in methods;
	        SimpleVector transformed = mCollisionBody.checkForCollisionSpherical(movement, CAT_SPHERICAL_RADIUS);
            if (!transformed.equals(movement)) {
                collided = true;
            }
	    } else {
	        // We detect collisions against ourselves (so, the controller) ignoring actual collision models and using
	        // some simple spherical collision.
            mCollisionBody.getTransformedCenter(mTargetPos);
            mTargetPos.add(movement);
	        collided = mController.checkForCollisionSpherical(mTargetPos, CAT_SPHERICAL_RADIUS, null);
	    }
	    return collided;
	}

	/**
	 * Processes a collision, adjusting the cat position in case something is colliding against it.
	 */
    private void processCollision() {
        mAdjustingCollisions = true;
	    // The x and y axes are tested separately, so a wall only cancels horizontal speed and a
	    // floor only cancels vertical speed.
	    mTargetMovement.set(speedX, 0,0);
    	if (checkCollisions(mTargetMovement) && mCollisionIsBlocking) {
    		if (Math.abs(speedX) < MIN_HORIZONTAL_SPEED) {
    			speedX = 0;
    		} else {
    		    if (!mRealisticControl) {
    		        speedX = 0;
    		    } else {
    		        speedX = -speedX;
    		    }
    		}
    	}
    	// 70% of the speed is lost on each blocking collision, whether the cat bounced or not.
    	speedX *= COLISION_ABSORTION_FACTOR;

    	mTargetMovement.set(0, speedY,0);
    	if (checkCollisions(mTargetMovement) && mCollisionIsBlocking) {
    		// A landing needs a blocked downward move (speedY > 0) slower than 0.1; faster
    		// vertical hits bounce instead and keep the cat airborne.
    		if (Math.abs(speedY) < MIN_VERTICAL_SPEED) {
    			if (speedY > 0) {
    				mLanded = true;
    			}
    			speedY = 0;
    		} else {
    			speedY = -speedY;
    		}
    	}
    	speedY *= COLISION_ABSORTION_FACTOR;

        synchronized(mTargetMovement) {
        	mTargetMovement.set(speedX, speedY, 0);
            // mCollisionIsBlocking is cleared inside checkCollisions() and set again by
            // onCollisionWithObject() callbacks during that same call, so it only means something
            // right after a checkCollisions() call.
            if (!checkCollisions(mTargetMovement) || !mCollisionIsBlocking) {
    		    translate(mTargetMovement);
    		    mIsCollisioning = false;
            }
        }
        if (mCanPush) {
            adjustPositionToNonColliding();
        }
        mWasCollisioning = true;
    }

    /**
     * Try to adjust the Cat's position so it doesn't collides.
     */
    private void adjustPositionToNonColliding() {
        mTargetMovement.set(0, 0, 0);
        if (checkCollisions(mTargetMovement) && mCollisionIsBlocking) {
            float iteration = .2f;
            float usedXSpeed = Math.abs(speedX);
            // Tiny speeds are replaced by 1 so the probe still moves along that axis; x is capped
            // at 5 so a fast sideways hit does not push the cat far.
            if (usedXSpeed < .1f) usedXSpeed = 1;
            if (usedXSpeed > 5f) usedXSpeed = 5f;

            float usedYSpeed = Math.abs(speedY);
            if (usedYSpeed < .1f) usedYSpeed = 1;
            
            // This loop ends only when one of the four diagonal offsets is free or non-solid. The
            // step doubles each round: with speedX 0.05 (treated as 1) and speedY 3, it tries
            // (+-0.2, +-0.6), then (+-0.4, +-1.2), and so on.
            do {
                mTargetMovement.set(-usedXSpeed * iteration, -usedYSpeed * iteration, 0);
                if (!checkCollisions(mTargetMovement) || !mCollisionIsBlocking) break;
                mTargetMovement.set(usedXSpeed * iteration, -usedYSpeed * iteration, 0);
                if (!checkCollisions(mTargetMovement) || !mCollisionIsBlocking) break;
                mTargetMovement.set(-usedXSpeed * iteration, usedYSpeed * iteration, 0);
                if (!checkCollisions(mTargetMovement) || !mCollisionIsBlocking) break;
                mTargetMovement.set(usedXSpeed * iteration, usedYSpeed * iteration, 0);
                if (!checkCollisions(mTargetMovement) || !mCollisionIsBlocking) break;
                iteration = 2 * iteration;
            } while (true);
            translate(mTargetMovement);
            mIsCollisioning = false;
        }
    }

    @Override
    public void translate(SimpleVector vector) {
        super.translate(vector);
        // Any translation while the combined speed exceeds 0.5 counts as taking off. It clears the
        // landed and pad flags and stops refuelling; the small post-collision speeds usually stay
        // below this limit.
        if (Math.abs(speedY) + Math.abs(speedX) > SPEED_FOR_TAKING_OFF) {
            mLanded = false; 
            mLandedOnPad = false;
            mGoalPadTouched = false;
            if (mRefueling) {
                mController.onGameEvent(GameEvent.STOP_REFUELING);
                mRefueling = false;
            }
        }
    }

    /**
     * Calculates the value of the current rotation (mCurrentRotation) depending on the modified angle
     * (taken from the accelerometer sensor input) 
     */
    private void calculateCurrentRotation(float value) {
    	// The input angle is in degrees and doubled: an input of 10 gives -20 degrees, about
    	// -0.349 rad.
    	float finalRotation = (float) (-value * 2.f * Math.PI / 180.0); 

    	// Now, we'll consider some inertia :)
    	float diff =  finalRotation - mCurrentRotation;
    	
    	// Each call moves the rotation by a fixed fraction of the remaining gap (0.05 times the
    	// ship's sensitivity), so it eases toward the target, and the easing speed depends on the
    	// frame rate.
    	mCurrentRotation += mModifiedRotationStep * diff;
        mCurrentRotationY += mModifiedRotationStep * (mTargetRotationY - mCurrentRotationY);
    }

	/**
	 * 
	 * @return a value between 0 and 1 indicating the remaining fuel.
	 */
	public float getFuel() {
		return mCurrentFuel / mMaxFuel;
	}
	
	public float getLife() {
		return mLife / mMaxLife;
	}		

	/**
	 * Called from {@link XmlSceneController} each time the cat collides with an element of the level.
	 * 
	 * @param objectType the type of the object
	 * @param object the object itself.
	 * @return true if this method perform its own actions, false if the calling method has to take care
	 *  of it.
	 */
	public boolean onCollisionWithObject(ObjectType objectType, CompositeObject3D object) {
	    boolean handled = false;
	    mCollisionIsBlocking = mCollisionIsBlocking || objectType.isSolid();
	    // While processCollision() probes candidate moves, collisions only record solidity;
	    // damage, pads, sliders and airstreams are applied once per real movement check, not once
	    // per probe.
	    if (mAdjustingCollisions) {
	        return false;
	    }
        switch (objectType) {
		case SLIDER:
	        // Dividing by the absorption factor cancels the x0.3 that processCollision() applies
	        // afterwards, so the cat ends up at the slider's speed: 0.6 becomes 2.0, then 0.6
	        // again.
	        speedY = ((SlidingBehavior) object.getBehavior()).getCurrentSpeed() / COLISION_ABSORTION_FACTOR;
	        mCanPush = false;
    		break;
		case FAN:
            mCanPush = false;
            mLife -= RotatingBehavior.DAMAGE_PER_ITERATION;
            if (mHighQuality) {
                mSparksParticleSystem.spawnParticles(getTransformedCenter(mTmp), mCurrentRotation);
            }
            // FAN and LASER return early, so they never add impact damage on top of their own
            // fixed damage; MEDKIT also skips it and returns false.
            return true;
		case LASER:
            mLife -= 2;
            if (mHighQuality) {
                mSparksParticleSystem.spawnParticles(getTransformedCenter(mTmp), mCurrentRotation);
            }
            return true;
		case GOAL_PAD:
		    // A pad only counts when the cat is within one collision radius (39) of it
		    // horizontally.
		    if (Math.abs(object.getX() - getTranslation(mTmp).x) < CAT_SPHERICAL_RADIUS) {
                mGoalPadTouched = true;
		    }
            break;
		case LANDING_PAD:
		    if (Math.abs(object.getX() - getTranslation(mTmp).x) < CAT_SPHERICAL_RADIUS) {
                mLandedOnPad = true;
                mFuelLowNotified = false;
		    }
			break;
		case AIRSTREAM:
		    applyAirStream((AirStreamBehavior) object.getBehavior());
			break;
		case MEDKIT:
			mLife = mMaxLife;
			return handled;
		}

		// Impact damage applies only on the first frame of contact (mWasCollisioning is false),
		// and only when the combined speed exceeds the difficulty threshold. The damage equals
		// that speed: on HARD (threshold 1.5, life 20), hitting at a combined speed of 3 costs 3
		// life.
		if (mCollisionIsBlocking && !mWasCollisioning) {
			float value = Math.abs(speedY) + Math.abs(speedX);
	        if (value > mMaxSpeedHitUnharmed && !mIsCollisioning) {
	            if (mHighQuality) {
	                mSparksParticleSystem.spawnParticles(getTransformedCenter(mTmp), mCurrentRotation);
	            }
	        	mLife -= value;
	    		setNextAnimation(CAT_ANIMATION_HIT, true);
	        	mIsCollisioning = true;
	            handled = true;
	        }
		}
		return handled;
	}
	
	/**
	 * Modifies the speed of Cat depending on the direction of the air stream and its speed.
	 */
	private void applyAirStream(AirStreamBehavior airstream) {
	    if (mRealisticControl) {
    	    // The stream only pushes speed toward its own value, by 1% of the gap per contact, and
    	    // never slows the cat down. A stream of 4 against speedX 1 gives 1.03.
    	    float diff = airstream.getSpeedX() - speedX; 
    	    if (airstream.getSpeedX() > 0 && diff > 0) {
    	    	speedX = speedX + diff * .01f;
    	    }
    	    
    	    if (airstream.getSpeedX() < 0 && diff < 0) {
    	    	speedX = speedX + diff * .01f;
    	    }
	    } else {
	        mTargetAngleModifier = airstream.getTargetAngleModifier();
	    }
	    
	    float diffY =  airstream.getSpeedY() - speedY; 
	    if (airstream.getSpeedY() > 0 && diffY > 0) {
	    	speedY = speedY + diffY * .01f;
	    }
	    
	    if (airstream.getSpeedY() < 0 && diffY < 0) {
	    	speedY = speedY + diffY * .01f;
	    }
	  }

    public void onLowMemory() {
        if (mHighQuality) {
            synchronized (animations) {
                // mHighQuality is cleared before the particle fields are nulled; every use of
                // those fields is guarded by this flag.
                mHighQuality = false;
                animations.clear();
                mSparksParticleSystem = null;
                mSmokeParticleSystem = null;
            }
        }
    }

    public void beAware() {
        setNextAnimation(CAT_ANIMATION_ZAS, true);
    }

    public void onResume() {
        mCat.animate(0f);
    }

    public void uload() {
        animations.clear();
    }

}
