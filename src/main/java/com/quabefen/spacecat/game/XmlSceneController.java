/*
 * Runs one level of the game. It advances the scene on each update, mirrors fuel, life and
 * captured mice into the on-screen views, and turns game events into sounds, tutorials, dialogs,
 * analytics and achievements. The scene and input controller report events through onGameEvent and
 * onCatHitsObject. Pausing goes through pauseGame, which sets mGameIsPaused, stops onUpdate and
 * disables the on-screen buttons; when a dialog is dismissed, onDialogDismissed saves the mice
 * total, reloads settings and calls resumeGame. onSceneLoaded creates the sound manager that the
 * event handlers use and registers the battery receiver that unloadController unregisters.
 */
package com.quabefen.spacecat.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SceneController;
import com.quabefen.spacecat.SceneRenderer;
import com.quabefen.spacecat.SoundManager;
import com.quabefen.spacecat.SpaceCat;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.data.TutorialStatus;
import com.quabefen.spacecat.dialogs.DialogType;
import com.quabefen.spacecat.dialogs.GameOverDialog;
import com.quabefen.spacecat.dialogs.InGameDialog;
import com.quabefen.spacecat.dialogs.InGameDialogListener;
import com.quabefen.spacecat.dialogs.LevelCompletedDialog;
import com.quabefen.spacecat.dialogs.PauseDialog;
import com.quabefen.spacecat.dialogs.TutorialDialog;
import com.quabefen.spacecat.game.achievements.Achievement;
import com.quabefen.spacecat.game.achievements.AchievementsManager;
import com.quabefen.spacecat.game.behavior.ObjectType;
import com.quabefen.spacecat.game.utils.IndicatorView;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

public class XmlSceneController extends SceneController<XMLScene, GameInputController> implements View.OnClickListener,
		InGameDialogListener {
	
	private BatteryBroadcastReceiver mReceiver;
	private SoundManager mSoundManager;
	/**
	 * Score thresholds for calculateStars, where the score is the life, fuel and mice bonuses
	 * summed; e.g. 800 + 500 + 2000 = 3300 reaches 2000 but not 3500, giving 2 stars.
	 */
	public static final int POINTS_FOR_2_STARS = 2000;
	public static final int POINTS_FOR_3_STARS = 3500;
	/**
	 * Passed to the SceneController constructor as this controller's update timestamp.
	 */
	public final static long UPDATE_TIMESTAMP = 25;
	/**
	 * True from pauseGame until resumeGame; it gates scene updates, tutorials, pausing and the
	 * back key.
	 */
	protected boolean mGameIsPaused = false;
	private IndicatorView mFuelIndicator;
	private IndicatorView mLifeIndicator;
	private TutorialStatus mShowTutorial;
	private Level mLevel;	
	/**
	 * Set true once the scene has loaded, and false on death, win or unload, so a later pause
	 * request cannot open the pause dialog over the end-of-level flow.
	 */
	private boolean mCanBePaused;
	private Settings mSettings;
	private Vibrator mVibrator;
	/**
	 * Mice caught in this attempt, reset in onSceneLoaded; it also counts how many mouse icons are
	 * drawn as trapped.
	 */
	private int mMiceCaptured;
	private InGameDialog mCurrentDialog;
	private AchievementsManager mAchievementsManager;
	private ImageView[] mMouseImages;
	/**
	 * Running total of all mice ever caught: read from settings here, raised on each capture, and
	 * written back whenever a dialog is dismissed.
	 */
	private int mTotalMice;	
	private ImageView mZoomView;

    public XmlSceneController(SpaceCatActivity activity, SceneRenderer renderer, Level level) {
		super(activity, renderer, UPDATE_TIMESTAMP);    	
    	mLevel = level;
    	mSettings = new Settings(activity);
        mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        mAchievementsManager = new AchievementsManager(this,mParent);
        	
        mFuelIndicator = (IndicatorView) activity.findViewById(R.id.layout_fuel);
        mFuelIndicator.setDirectionAndDrawable(IndicatorView.DIRECTION_FROM_LEFT, R.drawable.menu_barrfuel);
        
        mLifeIndicator = (IndicatorView) activity.findViewById(R.id.layout_life);
        mLifeIndicator.setDirectionAndDrawable(IndicatorView.DIRECTION_FROM_RIGHT, R.drawable.menu_barrlife);
        
        mShowTutorial = new TutorialStatus(activity);
        
        // One icon slot per mouse shown in the HUD; onSceneLoaded and mUpdateMiceRunnable both
        // loop over exactly three.
        mMouseImages = new ImageView[3];
        mMouseImages[0] = (ImageView)mParent.findViewById(R.id.on_screen_mice1);
        mMouseImages[1] = (ImageView)mParent.findViewById(R.id.on_screen_mice2);
        mMouseImages[2] = (ImageView)mParent.findViewById(R.id.on_screen_mice3);
        
        mTotalMice = mSettings.getTotalMice();
	}
	
    @Override
    protected void onSceneLoaded() {
    	super.onSceneLoaded();
    	// The sound manager is built only here, so onGameEvent, pauseGame and unloadController
    	// depend on the scene having loaded first.
    	mSoundManager = new SoundManager(mParent, mSettings.isSoundEnabled());
    	mSettings.update();
    	mShowTutorial.load();
		mSoundManager.setSoundEnabled(mSettings.isSoundEnabled());
		mInputController.onSceneLoaded();
        // resumeGame runs before mCanBePaused is set, so the game starts unpaused, and pausing
        // becomes possible only after that.
        resumeGame();
        mCanBePaused = true;
        mMiceCaptured = 0;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mParent.findViewById(R.id.in_game_indicators).setVisibility(View.VISIBLE);
				for (int i = 0; i < 3; i++) {
					mMouseImages[i].setImageResource(R.drawable.menu_mouse_untrapped);
				}
			}
		});
        // A low-battery broadcast pauses the game; the receiver is unregistered in
        // unloadController.
        mReceiver = new BatteryBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        mParent.registerReceiver(mReceiver, filter);
	}
    
    public class BatteryBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Skipped when already paused, so a second pause dialog is not stacked.
			if (!mGameIsPaused) {
				pause();
			}
		}
    	
    }
    
    private void runOnUiThread(Runnable runnable) {
        mParent.runOnUiThread(runnable);
    }
    
    @Override
    protected void onUpdate(long updateTimestamp) {
    	// While paused, neither the scene nor the fuel and life bars change, which freezes the
    	// level behind a dialog.
    	if (!mGameIsPaused) {
    		mScene.onUpdate(updateTimestamp, mInputController);
    		mFuelIndicator.onUpdateValue(mScene.getFuel());
            mLifeIndicator.onUpdateValue(mScene.getLife());
    	}
    }
    
    private Runnable mUpdateMiceRunnable = new Runnable() {
    	@Override
    	public void run() {
    		// Runs later on the UI thread and reads mMiceCaptured at that moment, so it marks every
    		// icon captured so far, also when two captures come before it runs.
    		for (int i = 0; i < mMiceCaptured; i++)
    			mMouseImages[i].setImageResource(R.drawable.menu_mouse_trapped);
    	}
    };
    
    Runnable mUpdateZoomRunnable = new Runnable() {
		@Override
		public void run() {
			// Picks menu_zoom when the target zoom equals 400 exactly, and menu_zoom_2 for any
			// other value.
			if (mInputController.getTargetZoom() == 400.0F) {
				mZoomView.setImageResource(R.drawable.menu_zoom);
			} else {
				mZoomView.setImageResource(R.drawable.menu_zoom_2);
			}
		}
	};
    
    @Override
    protected XMLScene createScene(SpaceCatActivity parent) {
    	return new XMLScene(this, getRenderer(), mLevel, mSettings);
    }

    @Override
    protected GameInputController createInputController(SpaceCatActivity parent) {
    	return new GameInputController(parent, this);
    }
    
    public void onGameEvent(GameEvent gameEvent) {
    	// The event's sound plays first for every event, including those with no case below.
    	mSoundManager.playSoundForEvent(gameEvent);
    	
    	switch (gameEvent) {
    	
    	case CAT_ENTERS_AWARENESS_SPHERE:
			mScene.onCatIsAwareOfSomething();
			break;
        // Death and win each come in two steps: the first stops input and pausing, and the
        // matching *_COMPLETED event later opens the end dialog.
        case CAT_DEAD:
        	GoogleAnalyticsTracker.getInstance().trackEvent((String)mLevel.getWorldName(), mLevel.getLevelName(), "fail", 1);
        	mCanBePaused = false;
        	mInputController.disable();
            break;
        case CAT_DEAD_COMPLETED:
        	showDialog(DialogType.GAME_OVER);
    		break;
        case CAT_WINS:
        	GoogleAnalyticsTracker.getInstance().trackEvent((String)mLevel.getWorldName(), mLevel.getLevelName(), "succeed", 1);
        	mCanBePaused = false;
        	mInputController.disable();
        	// Stars come from life, fuel and mice at the moment of winning, before the success
        	// dialog is shown.
        	mLevel.onLevelFinished(mParent, calculateStars(), this);
        	mAchievementsManager.checkAchievements(this, gameEvent);
        	break;
        case CAT_WINS_COMPLETED:
        	showDialog(DialogType.SUCCESS);
    		break;
        case START_REFUELING:
        	mAchievementsManager.checkAchievements(this, gameEvent);
    		break;
        case MOUSE_CAPTURED:
        	// Both counters rise before achievements are checked, so the checks see the new
        	// capture.
        	mMiceCaptured++;
        	mTotalMice++;
        	mAchievementsManager.checkAchievements(this, gameEvent);
        	runOnUiThread(mUpdateMiceRunnable);
        	// falls through to show the tutorial for this event
        case MEDKIT_ON_SIGHT:
        case GOAL_PAD_ON_SIGHT:
        case FUEL_LOW:
        case CAT_MOVES:
        case LANDED_ON_END_PAD:
        case LANDED_ON_PAD:
        	// Each listed event shows its tutorial the first time it occurs, if that tutorial is
        	// still pending.
        	showTutorialIfRequiredDialog(gameEvent);
    		break;
        default:
            break;
    	}
    	
    }

	/**
	 * Maps the bonus sum to 1 to 3 stars; e.g. life 0.9 and fuel 0.7 with 2 mice gives 900 + 700 +
	 * 2000 = 3600, which is 3 stars.
	 */
	private int calculateStars() {
		float score = getLifeBonus() + getFuelBonus() + getMiceBonus();
		if (score >= POINTS_FOR_3_STARS) {
			return 3;
		} else if (score >= POINTS_FOR_2_STARS) {
			return 2;
		} else {
			return 1;
		}
	}
	
	public int getLifeBonus() {
		// Scales life by 1000 and truncates, so a life of 0.755 gives 755 points.
		return (int) (getLife() * 1000);
	}

	public int getFuelBonus() {
		return (int) (getFuel() * 1000);
	}

	public int getMiceBonus() {
		// Each mouse caught in this attempt is worth 1000 points, as much as a full scale of life
		// or fuel.
		return mMiceCaptured * 1000;
	}
	
	public int getPillsToGiveBonus() {
		return mLevel.getPillsToGiveThisTime();
	}

	public void onCatHitsObject(ObjectType type, CompositeObject3D object) {
		// The cat decides whether the hit hurts; only a painful hit triggers the hit tutorial and
		// a 200 ms vibration when vibration is enabled.
		boolean isPainful = mScene.getCat().onCollisionWithObject(type, object);
		if (isPainful) {
			showTutorialIfRequiredDialog(GameEvent.CAT_HITS_OBJECT);
			if (mSettings.isVibrationEnabled()) {
				mVibrator.vibrate(200);
			}			
		}
		mSoundManager.playSoundForHitEvent(type, isPainful);
		// Pads, medkits and mice are passed on as game events, so they get their own sound,
		// tutorial and counters; other object types end here after the hit sound.
		switch (type) {
		case LANDING_PAD:
			onGameEvent(GameEvent.LANDED_ON_PAD);
			break;
		case MEDKIT:
			onGameEvent(GameEvent.MEDKIT_TAKEN);
			break;
		case MOUSE:
			onGameEvent(GameEvent.MOUSE_CAPTURED);
			break;
		}
	}

	/**
	 * The event is removed before the dialog is shown, so each tutorial appears at most once per
	 * loaded TutorialStatus. While a dialog has the game paused, the tutorial stays pending.
	 */
	private void showTutorialIfRequiredDialog(GameEvent gameEvent) {
		if (!mGameIsPaused && mShowTutorial.contains(gameEvent)) {
			mShowTutorial.remove(gameEvent);
			pauseGame();
			TutorialDialog dialog = new TutorialDialog(mParent, this);
			dialog.setGameEvent(gameEvent);
			mCurrentDialog = dialog;
			mCurrentDialog.show();
		}
	}
	
	private void showDialog(DialogType type) {
		// The game is paused before any end or pause dialog appears; any type other than GAME_OVER
		// or SUCCESS opens the pause dialog.
		pauseGame();
		mCurrentDialog = null;
		switch (type) {
		case GAME_OVER:
			mCurrentDialog = new GameOverDialog(mParent, this);
			break;
		case SUCCESS:
			mCurrentDialog = new LevelCompletedDialog(mParent, this);
			break;
		default:
			mCurrentDialog = new PauseDialog(mParent, this);
			break;
		}
		mCurrentDialog.show();
	}
	
	public boolean canStartMotor() {
		// The motor may start only while fuel is strictly above zero.
		return mScene.getFuel() > 0;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.on_screen_zoom:
			mInputController.toggleZoom();
			// Posted to the view so the icon is set after toggleZoom has changed the target zoom.
			v.post(mUpdateZoomRunnable);
			break;
		case R.id.on_screen_pause:
			pause();
			break;
		}
	}

	@Override
	public void onDialogDismissed() {
		// The total is saved on every dialog dismissal, including tutorials, so captures persist
		// even if the level is left afterwards.
		mSettings.setTotalMice(mTotalMice);
		mSettings.update();
		mSoundManager.setSoundEnabled(mSettings.isSoundEnabled());
		resumeGame();
	}

	public void pause() {
		// No pause dialog opens once the level has ended or the controller has unloaded, nor while
		// another dialog has the game paused.
		if (mCanBePaused && !mGameIsPaused) {
			showDialog(DialogType.PAUSE);
		}
	}
	
	@Override
	public void onPause(Activity parent) {
		super.onPause(parent);
		if (!mGameIsPaused) {
			pause();
		}
	}
	
	protected void pauseGame() {
		// Buttons are disabled and their listeners removed on the UI thread so taps during a
		// dialog do nothing; the paused flag below is set at once on the calling thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mParent.findViewById(R.id.on_screen_zoom).setEnabled(false);
				mParent.findViewById(R.id.on_screen_pause).setEnabled(false);
				mParent.findViewById(R.id.on_screen_zoom).setOnClickListener(null);
				mParent.findViewById(R.id.on_screen_pause).setOnClickListener(null);
			}
		});
		mGameIsPaused = true;
        mInputController.pauseGame(true);
        // The engine-stop sound is played so that no engine sound carries on into the dialog.
        mSoundManager.playSoundForEvent(GameEvent.ENGINE_STOP_WORKING);
    }
    
    protected void resumeGame() {
    	// The zoom view is looked up here so mUpdateZoomRunnable, posted below, can use it.
    	mZoomView = (ImageView) mParent.findViewById(R.id.on_screen_zoom);
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				View pauseView = mParent.findViewById(R.id.on_screen_pause);

				// Without a touch screen the zoom and pause buttons are hidden rather than
				// re-enabled.
				if (!hasTouchScreen()) {
					mZoomView.setVisibility(View.GONE);
					pauseView.setVisibility(View.GONE);
				} else {
					mZoomView.setEnabled(true);
					pauseView.setEnabled(true);
					mZoomView.setOnClickListener(XmlSceneController.this);
					pauseView.setOnClickListener(XmlSceneController.this);
				}
			}
		});
    	mZoomView.post(mUpdateZoomRunnable);
		mGameIsPaused = false;
		// The input controller refreshes its views before input is unpaused.
		mInputController.manageViews(mParent);
        mInputController.pauseGame(false);
    }

	private boolean hasTouchScreen() {
		return SpaceCat.hasTouchScreen();
	}

	@Override
	public void onOptionSelected(int selected) {
		// RETRY replays this level, PLAY_NEXT opens the next level or the main menu after the last
		// one, and MENU returns to the main menu; other values do nothing.
		if (selected == InGameDialog.RETRY) {
			mParent.openLevel(mLevel);
		} else if (selected == InGameDialog.PLAY_NEXT) {
			Level nextLevel = mLevel.getNextLevel();
			// After the last level there is no next one, so the main menu is shown instead.
			if (nextLevel != null) {
				mParent.openLevel(mLevel.getNextLevel());
			} else {
				mParent.showMainMenu();
			}
		} else if (selected == InGameDialog.MENU) {
			mParent.showMainMenu();
		}
	}
	
	public float getLife() {
		return mScene.getLife();
	}

	public float getFuel() {
		return mScene.getFuel();
	}


	@Override
	public void onError(String message) {
	}
	
	@Override
	public void onLowMemory() {
		mScene.onLowMemory();
	}
	
	public boolean checkForCollisionSpherical(SimpleVector org, int radius, Object3D object) {
		return mScene.checkForCollisionSpherical(org, radius, object);
	}

	public void onBackPressed() {
		// While paused, the back key is passed to the current dialog; otherwise it opens the pause
		// dialog.
		if (mGameIsPaused) {
			mCurrentDialog.dismiss();		
		} else {
			pause();
		}
	}

	public Context getContext() {
		return mParent;
	}

	public void getCatPosition(SimpleVector catPosition) {
		mScene.getCat().getTransformedCenter(catPosition);
	}

	public Activity getParent() {
		return mParent;
	}

	@Override
	protected void unloadController() {
		// Cleared first so a later low-battery or lifecycle pause cannot open a dialog on an
		// unloaded level.
		mCanBePaused = false;
		mSoundManager.unload();
		mParent.unregisterReceiver(mReceiver);
	}
	
	AchievementsRunnable mUnlockAchievementRunnable = new AchievementsRunnable();
	
	
	public void displayUnlockedAchievement(Achievement achievement,
			DatabaseInterfaceService gameStickInterface) {
		// A new runnable per call keeps achievements unlocked together from overwriting each other
		// before they run.
		mUnlockAchievementRunnable = new AchievementsRunnable();
		mUnlockAchievementRunnable.setAchievement(achievement,gameStickInterface);
		runOnUiThread(mUnlockAchievementRunnable);		
	}
	
	/**
	 * Each call to displayUnlockedAchievement posts its own instance, so achievements unlocked
	 * together are each saved and shown.
	 */
	public class AchievementsRunnable implements Runnable {
		private Achievement mAchievement;
		private DatabaseInterfaceService mGameStickInterface;

		@Override
		public void run() {
			// Finally we are ready to set the achievement as complete
			this.mGameStickInterface.Achievement_SetAchievementComplete(mAchievement.getId());
			
			// We show a Toast to inform the user the achievement has been unlocked
			LayoutInflater inflater = mParent.getLayoutInflater();
			// The custom toast view is inflated from achievement_layout, with the activity's
			// toast_layout_root as its parent.
			View layout = inflater.inflate(R.layout.achievement_layout, (ViewGroup)mParent.findViewById(R.id.toast_layout_root));
			
			// Update the achievement Icon and Title in the view
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageDrawable(mAchievement.getDrawable(mParent));
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(mAchievement.getResTitleId());
			
			// Initialize and show the Achievement Unlocked toast
			Toast toast = new Toast(mParent);
			// Shown near the top of the screen, 10 pixels down, so it stays clear of the HUD bars.
			toast.setGravity(Gravity.TOP,0,10);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
		
		public void setAchievement(Achievement achievement,
				DatabaseInterfaceService gameStickInterface) {
			this.mAchievement = achievement;
			this.mGameStickInterface = gameStickInterface;
		}
	}

	public int getNumberPassedLevelsWithRealistic(int i) {
		// The index picks a world from GameWorld's list; an index outside that list throws.
		GameWorld gameWorld = GameWorld.getWorldList(mParent).get(i);
		return gameWorld.getNumberPassedLevelsWithRealistic();
	}
	
	public int getNumberPassedLevelsWithArcade(int i) {
		GameWorld gameWorld = GameWorld.getWorldList(mParent).get(i);
		return gameWorld.getNumberPassedLevelsWithArcade();
	}
	
	public int getStarCount(int worldPos) {
		GameWorld gameWorld = GameWorld.getWorldList(mParent).get(worldPos);
		return gameWorld.getStarCount();
	}

	public int getCapturedMice() {
		return mMiceCaptured;
	}

	public int getNumPerfectLevels() {
		// Counts perfect levels in the first world of the list only.
		GameWorld world1 = GameWorld.getWorldList(mParent).get(0);
		return world1.getPerfectCount();
	}

	public boolean wasPerfect() {
		return mLevel.isPerfect();
	}

	public int getTotalMice() {
		return mTotalMice;
	}

	public void onKeyPressedDuringPause(int keyCode) {
		// Null until the first dialog is shown, so key presses before then are ignored.
		if (mCurrentDialog != null) {
			mCurrentDialog.onKeyPressed(keyCode);
		}
	}

}
