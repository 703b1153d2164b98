/*
 * Drives the 3D main menu by turning taps on menu objects and d-pad or gamepad keys into scene
 * transitions, settings toggles, level launches and purchase dialogs. Taps arrive in
 * onMenuItemSelected, which looks up the picked Object3D and dispatches on its name in
 * onObjectClicked. Key events arrive through MenuInputEvents, move per-screen selection indexes
 * and push them back to MainMenuScene. mIsShowingDialog and mCurrentDialog are shared by every
 * handler: while a dialog is up, taps are ignored and most keys go to the dialog, until
 * onDialogDismissed clears both. The highlighted level of each world is saved in shared
 * preferences and restored in the constructor.
 */
package com.quabefen.spacecat.menu;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SceneController;
import com.quabefen.spacecat.SceneRenderer;
import com.quabefen.spacecat.SpaceCat;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.data.GameWorld;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.dialogs.BuyItemDialog;
import com.quabefen.spacecat.dialogs.BuyPillsDialog;
import com.quabefen.spacecat.dialogs.GenericWarningDialog;
import com.quabefen.spacecat.dialogs.GoToShopDialog;
import com.quabefen.spacecat.dialogs.HelpDialog;
import com.quabefen.spacecat.dialogs.InGameDialog;
import com.quabefen.spacecat.dialogs.InGameDialogListener;
import com.quabefen.spacecat.dialogs.InfoDialog;
import com.quabefen.spacecat.dialogs.QuitDialog;
import com.quabefen.spacecat.dialogs.SpaceShipInfoDialog;
import com.threed.jpct.Object3D;

public class MainMenuSceneController extends SceneController<MainMenuScene, MainMenuInputController> implements BuyItemDialog.BuyItemDialogListener, MenuInputEvents {

	/**
	 * Key prefix for the saved level highlight; the world index is appended, giving
	 * "pref_world_selected_position_0" or "pref_world_selected_position_1".
	 */
	private static final String PREF_WORLD_SELECTED_POSITION = "pref_world_selected_position_";
	/**
	 * Row indexes 0 to 4 of mMainSelectedItem; the action of each row is defined by
	 * processOkOnMain, not by these names.
	 */
	private static final int OPTIONS_HELP = 4;
	private static final int OPTION_ACHIEVEMENTS = 3;
	private static final int OPTION_CATS = 2;
	private static final int OPTION_SHOP = 1;
	private static final int OPTION_SETTINGS = 0;
	public static final int NUM_OPTIONS_ON_SCREEN = 5;
	/**
	 * Selections start at -1 (nothing highlighted) on touch devices and at 0 elsewhere, so a
	 * key-driven user always starts with an item highlighted.
	 */
	private int mMainSelectedItem = SpaceCat.hasTouchScreen() ? -1 : 0;
	private int mSettingsSelectedItem = SpaceCat.hasTouchScreen() ? -1 : 0;
	private int mWorldsSelectedItem = SpaceCat.hasTouchScreen() ? -1 : 0;
	private int mCustomizePosition = SpaceCat.hasTouchScreen() ? -1 : 0;
	/**
	 * Highlighted level per world, indexed by mWorldsSelectedItem; levels form a grid three wide,
	 * so index 4 is row 1, column 1.
	 */
	private int[] mLevelSelectedItem = new int[2];
	/**
	 * True while mCurrentDialog is up; taps are dropped and key handlers forward to the dialog
	 * instead of the scene.
	 */
	private boolean mIsShowingDialog;
	private InGameDialog mCurrentDialog;
	/**
	 * World whose level grid is open; used to look the Level up in GameWorld.getWorldList.
	 */
	private int mCurrentWorld;

	private Settings mSettings;

	public MainMenuSceneController(SpaceCatActivity activity, SceneRenderer renderer) {
		super(activity, renderer);

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Restores each world's saved highlight; both defaults resolve to -1 on touch devices and
		// 0 otherwise, matching the other selection fields.
		mLevelSelectedItem[0] = myPrefs.getInt(String.format(PREF_WORLD_SELECTED_POSITION + 0),
				SpaceCat.hasTouchScreen() ? -1 : 0);
		mLevelSelectedItem[1] = myPrefs.getInt(String.format(PREF_WORLD_SELECTED_POSITION + 1),
				!SpaceCat.hasTouchScreen() ? 0 : -1);

		mSettings = new Settings(activity);

		mIsShowingDialog = false;
	}

	@Override
	protected void onSceneLoaded() {
		super.onSceneLoaded();
		// The settings values are pushed to the scene so its toggle graphics match; control type,
		// vibration and quality exist only in the full menu.
		mSettings.update();

		mScene.onSoundStatusChanged(mSettings.isSoundEnabled());
		mScene.onControlModeChanged(mSettings.isControlModeRealistic());

		if (!SpaceCat.simplifiedMenu()) {
			mScene.onControlTypeChanged(mSettings.getControlType());
			mScene.onVibrationChanged(mSettings.isVibrationEnabled());
			mScene.onQualityChanged(mSettings.isHighQualityEnabled());
		}

		// Key-driven devices get every stored selection shown at once; on touch devices the
		// indexes stay -1 and nothing is highlighted.
		if (!SpaceCat.hasTouchScreen()) {
			mScene.onSelectedMainChanged(mMainSelectedItem);
			mScene.onSelectedSettingChanged(mSettingsSelectedItem);
			mScene.onSelectedWorldChanged(mWorldsSelectedItem);
			mScene.onSelectedLevelChanged(mLevelSelectedItem[mWorldsSelectedItem]);
			mScene.onSelectedCustomizeItemChanged(mCustomizePosition);
		}
	}

	@Override
	protected MainMenuInputController createInputController(SpaceCatActivity activity) {
		return new MainMenuInputController(activity, this);
	}

	@Override
	protected MainMenuScene createScene(SpaceCatActivity context) {
		return new MainMenuScene(context, getRenderer());
	}

	/**
	 * menuSelected is an object id in the renderer's world; the object's name chooses the action.
	 */
	public void onMenuItemSelected(int menuSelected) {
		if (!mIsShowingDialog) {
			Object3D object = getWorld().getObject(menuSelected);
			onObjectClicked(object.getName());
		}
	}

	/**
	 * Menu objects follow a naming scheme: "mn_1_x" main rows, "mn_2_x" settings, "mn_3_x" worlds,
	 * "mn_4_x" levels, "mn_5..." achievements. The order of tests matters: exact names such as
	 * "mn_2_0" and "mn_4_0" are checked before their prefix branches, so they act as back buttons
	 * instead of reaching processSettingsMenu or the level parser.
	 */
	private void onObjectClicked(String menuName) {
		if (menuName.equals("mn_exit")) {
			showQuitDialog();
		} else if (menuName.equals("mn_back1")) {
			validateCustomizationOnBack();
		} else if (menuName.equals("mn_back2")) {
			mScene.moveToMainMenu();
		} else if (menuName.equals("mn_play")) {
			mScene.moveToPlayMenu();
		} else if (menuName.startsWith("mn_5")) {
			processAchievements(menuName);
		} else if (menuName.startsWith("mn_1")) {
			processMainMenu(menuName);
		} else if (menuName.equals("mn_2_0")) {
			mScene.showMainMenu();
		} else if (menuName.startsWith("mn_2")) {
			processSettingsMenu(menuName);
		} else if (menuName.equals("mn_3_1")) {
			mCurrentWorld = 0;
			mScene.showWorldMenu(mCurrentWorld);
		} else if (menuName.equals("mn_3_2")) {
			mCurrentWorld = 1;
			mScene.showWorldMenu(mCurrentWorld);
		} else if (menuName.equals("mn_4_0")) {
			mScene.showWorldSelectionMenu();
		} else if (menuName.startsWith("mn_4")) {
			// The level number after "mn_4_" is 1-based: "mn_4_7" yields 7 and level index 6. A
			// non-numeric suffix throws NumberFormatException.
			String number = menuName.substring("mn_4".length() + 1);
			int levelPos = Integer.parseInt(number);

			GameWorld w = GameWorld.getWorldList(mParent).get(mCurrentWorld);
			Level l = w.getLevel(levelPos - 1);

			// Taps on a locked level do nothing.
			if (!l.isLocked()) {
				openLevel(l);
			}
		} else if (menuName.equals("mn_scu2")) {
			mScene.scrollLevel(1);
		} else if (menuName.equals("mn_scd2")) {
			mScene.scrollLevel(-1);
		} else if (menuName.equals("mn_catr")) {
			mScene.rotateCatTexture(1);
		} else if (menuName.equals("mn_catl")) {
			mScene.rotateCatTexture(-1);
		} else if (menuName.equals("mn_getcat")) {
			openBuyPopupWithCat();
		} else if (menuName.equals("mn_ufor")) {
			mScene.rotateSpaceshipModel(1);
		} else if (menuName.equals("mn_ufol")) {
			mScene.rotateSpaceshipModel(-1);
		} else if (menuName.equals("mn_paintr")) {
			mScene.rotateSpaceshipTexture(1);
		} else if (menuName.equals("mn_paintl")) {
			mScene.rotateSpaceshipTexture(-1);
		} else if (menuName.equals("mn_getufo")) {
			openBuyPopupWithSpaceship();
		} else if (menuName.equals("mn_SpHelp")
				|| menuName.equals("vessel")) {
			showSpaceshipDetailsDialog();
		}
	}

	/**
	 * Reached from the ship help object and from the buy-ship action when the displayed ship is
	 * already owned.
	 */
	private void showSpaceshipDetailsDialog() {
		mCurrentDialog = new SpaceShipInfoDialog(mParent, this, mScene.getSpaceshipInfo());
		mCurrentDialog.show();

		mIsShowingDialog = true;
	}

	@Override
	public void showBuyPillsDialog() {
		// Dialog creation is posted to the UI thread, and the flag is set only after the dialog
		// exists, so input arriving in between is still handled as if no dialog were open.
		mParent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCurrentDialog = new BuyPillsDialog(mParent, MainMenuSceneController.this);
				mCurrentDialog.show();
				mIsShowingDialog = true;
			}
		});
	}

	/**
	 * Every "mn_5" object simply returns to the main menu, whatever its suffix.
	 */
	private void processAchievements(String menuName) {
		mScene.showMainMenu();
	}

	/**
	 * Leaving the customize screen requires both the displayed cat and ship to be installed;
	 * otherwise GoToShopDialog opens, and its choice returns through onOptionSelected as shop or
	 * reset.
	 */
	public void validateCustomizationOnBack() {
		if (mScene.isDisplayedSpaceshipInstalled() && mScene.isDisplayedCatInstalled()) {
			mScene.moveToMainMenu();
		} else {
			mCurrentDialog = new GoToShopDialog(mParent, this);
			mCurrentDialog.show();

			mIsShowingDialog = true;
		}
	}

	/**
	 * Each toggle returns the new value, which the scene then displays; quality can flip only on
	 * devices where high quality is available.
	 */
	private void processSettingsMenu(String menuName) {
		if (menuName.equals("mn_2_1")) {
			mScene.onSoundStatusChanged(mSettings.toggleSound());
		} else if (menuName.equals("mn_2_2")) {
			mScene.onControlModeChanged(mSettings.toggleControlMode());
		} else if (menuName.equals("mn_2_3")) {
			mScene.onControlTypeChanged(mSettings.toggleControlType());
		} else if (menuName.equals("mn_2_4")) {
			mScene.onVibrationChanged(mSettings.toggleVibration());
		} else if (menuName.equals("mn_2_5")) {
			if (Settings.isHighQualityAvailable(mParent)) {
				mScene.onQualityChanged(mSettings.toggleQuality());
			}
		}
	}

	/**
	 * In the simplified menu, rows act as direct toggles: "mn_1_4" flips sound instead of opening
	 * settings, and "mn_1_2" flips control mode.
	 */
	private void processMainMenu(String menuName) {
		if (menuName.equals("mn_1_4")) {
			if (SpaceCat.simplifiedMenu()) {
				mScene.onSoundStatusChanged(mSettings.toggleSound());
			} else {
				mScene.showSettingsMenu();
			}
		} else if (menuName.equals("mn_1_2")) {
			if (SpaceCat.simplifiedMenu()) {
				mScene.onControlModeChanged(mSettings.toggleControlMode());
			}
		} else if (menuName.equals("mn_1_3")) {
			mScene.moveToCustomizeMenu();
		} else if (menuName.equals("mn_1_1")) {
			mScene.moveToPlayMenu();
		} else if (menuName.equals("mn_1_5")) {
			mIsShowingDialog = true;
			mCurrentDialog = new HelpDialog(mParent, this);
			mCurrentDialog.show();
		}
	}

	/**
	 * Key-driven counterpart of processMainMenu, keyed by the highlighted row 0 to 4; the -1
	 * selection of touch devices falls to default and does nothing.
	 */
	private void processOkOnMain() {
		switch (mMainSelectedItem) {
		case OPTION_SETTINGS:
			if (SpaceCat.simplifiedMenu()) {
				mScene.moveToPlayMenu();
			} else {
				mScene.showSettingsMenu();
			}
			break;
			
		case OPTION_SHOP:
			if(SpaceCat.simplifiedMenu()){
				mScene.onControlModeChanged(mSettings.toggleControlMode());
			}
			break;	
		case OPTION_CATS:
			mScene.moveToCustomizeMenu();
			break;
		case OPTION_ACHIEVEMENTS:
			if (SpaceCat.simplifiedMenu()) {
				mScene.onSoundStatusChanged(mSettings.toggleSound());
			} else {
				// With an external controller, a warning dialog comes first; only option 0 opens
				// achievements, and dismissal is passed on so the dialog flag clears.
				if (mInputController.isUsingExtenalController()) {
					InGameDialogListener listener = new InGameDialogListener() {

						@Override
						public void onOptionSelected(int option) {
							if (option == 0) {
								mParent.showAchievements();
							}
						}

						@Override
						public void onError(String error) {
						}

						@Override
						public void onDialogDismissed() {
							MainMenuSceneController.this.onDialogDismissed();
						}
					};

					mIsShowingDialog = true;
					mCurrentDialog = new GenericWarningDialog(mParent, listener,
							R.drawable.menu_no_controller, R.string.non_controller_supported,
							R.string.menu_continue, R.string.menu_cancel);
					mCurrentDialog.show();
				} else {
					mParent.showAchievements();
				}
			}
			break;
		case OPTIONS_HELP:
			mIsShowingDialog = true;
			mCurrentDialog = new HelpDialog(mParent, this);
			mCurrentDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDialogDismissed() {
		mIsShowingDialog = false;
		mCurrentDialog = null;
	}

	/**
	 * GO_TO_SHOP offers to buy the cat or spaceship, RESET_CUTOMIZATION reverts the customization,
	 * EXIT closes the activity.
	 */
	@Override
	public void onOptionSelected(int option) {
		if (option == InGameDialog.GO_TO_SHOP) {
			openBuyPopupWithCatPreferred();
		} else if (option == InGameDialog.RESET_CUTOMIZATION) {
			mScene.resetCustomizationToPrevious();
		} else if (option == InGameDialog.EXIT) {
			mParent.finish();
		}
	}

	public void onTouchDown(int menuClicked) {
	}

	public void onTouchOut(int menuSelected) {
	}

	@Override
	public void onBackKeyPressed() {
		// Back closes an open dialog; otherwise it steps out one level: customize goes through
		// ownership validation, level grid to world list, world list to main, settings or
		// achievements to main, and main offers to quit.
		if (mIsShowingDialog) {
			mCurrentDialog.dismiss();
		} else {
			if (mScene.isOnCustomizeScreen()) {
				validateCustomizationOnBack();
			} else if (mScene.isOnLevelsScreen()) {
				if (mScene.isShowingLevels()) {
					mScene.showWorldSelectionMenu();
				} else {
					mScene.moveToMainMenu();
				}
			} else if (mScene.isShowingSettings() || mScene.isShowingAchevements()) {
				mScene.showMainMenu();
			} else {
				showQuitDialog();
			}
		}
	}

	private void showQuitDialog() {
		mParent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCurrentDialog = new QuitDialog(mParent, MainMenuSceneController.this);
				mCurrentDialog.show();
				mIsShowingDialog = true;
			}
		});
	}

	@Override
	public void onRightPressed() {
		// Left and right page through a HelpDialog and are ignored by other dialogs.
		if (mIsShowingDialog) {
			if (mCurrentDialog instanceof HelpDialog) {
				((HelpDialog) mCurrentDialog).moveToNext();
			}
		} else if (mScene.isOnMainScreen()) {
			mScene.moveToPlayMenu();
		} else if (mScene.isOnLevelsScreen()) {
			if (mScene.isShowingLevels()) {
				// Right is allowed only from columns 0 and 1 of the three-wide grid: 4 becomes 5,
				// while 5 (5 % 3 = 2) stays.
				if (mLevelSelectedItem[mWorldsSelectedItem] % 3 < 2) {
					mLevelSelectedItem[mWorldsSelectedItem]++;
					mScene.onSelectedLevelChanged(mLevelSelectedItem[mWorldsSelectedItem]);
				}
			} else if (mWorldsSelectedItem >= 0) {
				mCurrentWorld = mWorldsSelectedItem;
				mScene.showWorldMenu(mWorldsSelectedItem);

				mScene.onSelectedLevelChanged(mLevelSelectedItem[mCurrentWorld]);
			}
		} else if (mScene.isOnCustomizeScreen()) {
			onRightPressedOnCustomizeScreen();
		}
	}

	@Override
	public void onLeftPressed() {
		if (mIsShowingDialog) {
			if (mCurrentDialog instanceof HelpDialog) {
				((HelpDialog) mCurrentDialog).moveToPrev();
			}
		} else if (mScene.isOnMainScreen()) {
			mScene.moveToCustomizeMenu();
		} else if (mScene.isOnLevelsScreen()) {
			if (mScene.isShowingLevels()) {
				// Left from column 0 leaves the grid for the world list, e.g. index 6 (6 % 3 = 0).
				if (mLevelSelectedItem[mWorldsSelectedItem] % 3 != 0) {
					mLevelSelectedItem[mWorldsSelectedItem]--;
					mScene.onSelectedLevelChanged(mLevelSelectedItem[mWorldsSelectedItem]);
				} else {
					mScene.showWorldSelectionMenu();
				}
			} else {
				mScene.moveToMainMenu();
			}
		} else if (mScene.isOnCustomizeScreen()) {
			onLeftPressedOnCustomizeScreen();
		}
	}

	@Override
	public void onUpPressed() {
		if (mIsShowingDialog) {
			mCurrentDialog.onKeyPressed(KeyEvent.KEYCODE_DPAD_UP);
		} else if (mScene.isOnMainScreen()) {
			if (mScene.isShowingSettings()) {
				if (mSettingsSelectedItem > 0) {
					mSettingsSelectedItem--;
					mScene.onSelectedSettingChanged(mSettingsSelectedItem);
				}
			} else {
				if (mMainSelectedItem > 0) {
					mMainSelectedItem--;
					mScene.onSelectedMainChanged(mMainSelectedItem);
				}
			}
		} else if (mScene.isOnCustomizeScreen()) {
			onUpPressedOnCustomizeScreen();
		} else if (mScene.isOnLevelsScreen()) {
			if (mScene.isShowingLevels()) {
				// Up is allowed from row 1 onward (index above 2). Moving into an odd row crosses
				// a row-pair boundary, which scrolls and saves: 7 (row 2) becomes 4 (row 1),
				// scrolls by 1, saves; 10 becomes 7 (row 2) with no scroll.
				if (mLevelSelectedItem[mWorldsSelectedItem] > 2) {
					mLevelSelectedItem[mWorldsSelectedItem] -= 3;

					if (Math.floor(mLevelSelectedItem[mWorldsSelectedItem] / 3) % 2 == 1) {
						mScene.scrollLevel(1);

						// Save World state
						saveCurrentSelectedPosition();
					}

					mScene.onSelectedLevelChanged(mLevelSelectedItem[mWorldsSelectedItem]);
				}
			} else {
				// The world list has two entries, 0 and 1; up and down switch between them, and a
				// -1 selection stays unchanged.
				if (mWorldsSelectedItem == 1) {
					mWorldsSelectedItem = 0;
					mScene.onSelectedWorldChanged(mWorldsSelectedItem);
				}
			}
		}
	}

	@Override
	public void onDownPressed() {
		if (mIsShowingDialog) {
			mCurrentDialog.onKeyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
		} else if (mScene.isOnMainScreen()) {
			if (mScene.isShowingSettings()) {
				// Settings and main lists both have five rows, so the index stays within 0 to 4.
				if (mSettingsSelectedItem < 4) {
					mSettingsSelectedItem++;
					mScene.onSelectedSettingChanged(mSettingsSelectedItem);
				}
			} else {
				if (mMainSelectedItem < 4) {
					mMainSelectedItem++;
					mScene.onSelectedMainChanged(mMainSelectedItem);
				}
			}
		} else if (mScene.isOnCustomizeScreen()) {
			onDownPressedOnCustomizeScreen();
		} else if (mScene.isOnLevelsScreen()) {
			if (mScene.isShowingLevels()) {
				// Down is allowed while the index is below 24, so 26 is the highest reachable
				// index. Entering an even row past row 1 scrolls back and saves: 5 becomes 8 (row
				// 2) and scrolls, while 2 becomes 5 (row 1) without scrolling.
				if (mLevelSelectedItem[mWorldsSelectedItem] < 24) {
					mLevelSelectedItem[mWorldsSelectedItem] += 3;

					if (mLevelSelectedItem[mWorldsSelectedItem] > 5
							&& Math.floor(mLevelSelectedItem[mWorldsSelectedItem] / 3) % 2 == 0) {

						mScene.scrollLevel(-1);

						// Save World state
						saveCurrentSelectedPosition();
					}

					mScene.onSelectedLevelChanged(mLevelSelectedItem[mWorldsSelectedItem]);
				}
			} else {
				if (mWorldsSelectedItem == 0) {
					mWorldsSelectedItem = 1;
					mScene.onSelectedWorldChanged(mWorldsSelectedItem);
				}
			}
		}
	}

	private void onRightPressedOnCustomizeScreen() {
		rotateSelectedItem(1);
	}

	private void onLeftPressedOnCustomizeScreen() {
		rotateSelectedItem(-1);
	}

	private void onDownPressedOnCustomizeScreen() {
		// Customize rows are 0 cat texture, 1 ship model and 2 ship texture, as rotateSelectedItem
		// dispatches; the scene is notified even when the index is clamped.
		if (mCustomizePosition < 2) {
			mCustomizePosition++;
		}

		mScene.onSelectedCustomizeItemChanged(mCustomizePosition);
	}

	private void onUpPressedOnCustomizeScreen() {
		if (mCustomizePosition > 0) {
			mCustomizePosition--;
		}

		mScene.onSelectedCustomizeItemChanged(mCustomizePosition);
	}

	private void rotateSelectedItem(int amount) {
		switch (mCustomizePosition) {
		case 0:
			mScene.rotateCatTexture(amount);
			break;

		case 1:
			mScene.rotateSpaceshipModel(amount);
			break;

		case 2:
			mScene.rotateSpaceshipTexture(amount);
			break;
		}
	}

	/**
	 * Saves the highlight of the highlighted world, with commit writing synchronously; it runs
	 * only when up or down scrolls the grid, so other moves are not persisted.
	 */
	private void saveCurrentSelectedPosition() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mParent);
		SharedPreferences.Editor myEditor = mySharedPreferences.edit();

		myEditor.putInt(PREF_WORLD_SELECTED_POSITION + mWorldsSelectedItem,
				mLevelSelectedItem[mWorldsSelectedItem]);

		myEditor.commit();
	}

	@Override
	public void onOkPressed() {
		// Dialog keys map as OK to BUTTON_X, top to BUTTON_Y and bottom to BUTTON_A.
		if (mIsShowingDialog) {
			mCurrentDialog.onKeyPressed(KeyEvent.KEYCODE_BUTTON_X);
		} else if (mScene.isOnMainScreen()) {
			processOkOnMain();
		} else if (mScene.isOnLevelsScreen()) {
			if (mScene.isShowingLevels()) {
				GameWorld w = GameWorld.getWorldList(mParent).get(mCurrentWorld);
				// The highlighted index is 0-based here, unlike the 1-based number in "mn_4_"
				// names.
				Level l = w.getLevel(mLevelSelectedItem[mWorldsSelectedItem]);

				if (!l.isLocked()) {
					openLevel(l);
				}
			} else if (mWorldsSelectedItem >= 0) {
				mCurrentWorld = mWorldsSelectedItem;
				mScene.showWorldMenu(mWorldsSelectedItem);

				mScene.onSelectedLevelChanged(mLevelSelectedItem[mCurrentWorld]);
			}
		} else if (mScene.isOnCustomizeScreen()) {
			// OK on the customize screen offers to buy pills.
			showBuyPillsDialog();
		}
	}

	public void openLevel(Level l) {
		if (l != null) {
			mParent.openLevel(l);
		}
	}

	@Override
	public void onTopButtonPressed() {
		if (mIsShowingDialog) {
			mCurrentDialog.onKeyPressed(KeyEvent.KEYCODE_BUTTON_Y);
		} else {
			openBuyPopupWithCat();
		}
	}

	private void openBuyPopupWithCat() {
		if (mScene.isOnCustomizeScreen() && !mScene.isDisplayedCatInstalled()) {
			showBuyItemDialog(mScene.getCurrentCatTextureName());
		}
	}

	/**
	 * For the go-to-shop choice, an unowned cat is offered first and the ship only when the cat is
	 * owned.
	 */
	private void openBuyPopupWithCatPreferred() {
		if (mScene.isOnCustomizeScreen()) {
			if (!mScene.isDisplayedCatInstalled()) {
				showBuyItemDialog(mScene.getCurrentCatTextureName());
			} else if (!mScene.isDisplayedSpaceshipInstalled()) {
				showBuyItemDialog(mScene.getCurrentUfoTextureName());
			}
		}
	}

	/**
	 * On the customize screen the bottom button buys or inspects the ship; elsewhere it acts as
	 * OK.
	 */
	@Override
	public void onBottomButtonPressed() {
		if (mIsShowingDialog) {
			mCurrentDialog.onKeyPressed(KeyEvent.KEYCODE_BUTTON_A);
		} else if (mScene.isOnCustomizeScreen()) {
			openBuyPopupWithSpaceship();
		} else {
			onOkPressed();
		}
	}

	private void openBuyPopupWithSpaceship() {
		if (!mScene.isDisplayedSpaceshipInstalled()) {
			showBuyItemDialog(mScene.getCurrentUfoTextureName());
		} else {
			showSpaceshipDetailsDialog();
		}
	}

	private void showBuyItemDialog(final String itemName) {
		mParent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCurrentDialog = new BuyItemDialog(mParent, MainMenuSceneController.this, itemName);
				mCurrentDialog.show();

				mIsShowingDialog = true;
			}
		});
	}

	@Override
	public void updatePillCoinsDisplay() {
		mScene.updatePillCoinsValue();
	}

	/**
	 * After a purchase the scene re-checks ownership of the displayed cat and ship, so back
	 * validation can pass, and then the coin count is refreshed.
	 */
	@Override
	public void onItemPurchased() {
		mScene.validateCatOwnership();
		mScene.validateUfoOwnership();
		updatePillCoinsDisplay();
	}

	@Override
	public void onStartButtonPressed() {
		onOkPressed();
	}

	@Override
	protected void unloadController() {
		// Unregisters the input controller from the activity and drops the reference.
		mInputController.unload(mParent);
		mInputController = null;
	}

	@Override
	public void onControlledDisconnected() {
		Toast.makeText(mParent, R.string.controller_disconnected_message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLButtonPressed() {
		if(mScene.isOnMainScreen()) {
			mScene.moveToCustomizeMenu();
		} else if (mScene.isOnLevelsScreen()) {
			mScene.moveToMainMenu();
		}
	}

	/**
	 * R on the customize screen reverts to the previous customization and then runs back handling,
	 * which still opens GoToShopDialog if the restored cat or ship is not installed.
	 */
	@Override
	public void onRButtonPressed() {
		if(mScene.isOnCustomizeScreen()) {
			mScene.resetCustomizationToPrevious();
			onBackKeyPressed();
		} else if(mScene.isOnMainScreen()) {
			mScene.moveToPlayMenu();
		}
	}

	@Override
	public void onError(String error) {
		// Shows the error text in an InfoDialog, which becomes the current dialog.
		mCurrentDialog = new InfoDialog(mParent, this, error);
		mCurrentDialog.show();
		mIsShowingDialog = true;
	}
}
