/*
 * Keeps one level's progress: star count, which control modes finished it, a perfect flag, the
 * most mice captured and pills already awarded. All are read from default SharedPreferences under
 * keys built from the world name and position. onLevelFinished stores only improvements, pays the
 * world the pill difference and asks it to unlock further levels. A star count of -1 marks the
 * level as locked. It also draws and caches the 128-pixel menu textures, which are dropped
 * whenever the stars they show change, and derives resource file names.
 */
package com.quabefen.spacecat.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCat;
import com.quabefen.spacecat.game.XmlSceneController;
import com.threed.jpct.Texture;

public class Level {
  
  private static final int LEVEL_ITEM_TEXTURE_SIZE = 128;
  
  /**
   * For a world named "w" at position 3 this gives "w_scene03"; %02d pads to two digits.
   */
  private static final String LEVEL_RESOURCE_FORMAT = "%s_scene%02d";
  /**
   * Key of the star count, e.g. "pref_world_w_level_03"; the other formats add suffixes to the
   * scene name.
   */
  private static final String PREF_LEVEL_STAR_FORMAT = "pref_world_%s_level_%02d";
  private static final String LEVEL_CONTROL_REALISTIC_FORMAT = "%s_scene%02d_realistic";
  private static final String LEVEL_CONTROL_ARCADE_FORMAT = "%s_scene%02d_arcade";
  private static final String LEVEL_PERFECT_FORMAT = "%s_scene%02d_perfect";
  private static final String LEVEL_MICE_CAPTURED_FORMAT = "%s_scene%02d_num_mice";
  private static final String LEVEL_PILLS_GIVEN_FORMAT = "%s_scene%02d_pills_given";

  public static final String MENU_LEVEL_TEXTURE = "level";
  public static final String MENU_LEVEL_SELECTED_TEXTURE = "level_selected";

  private GameWorld mWorld;

  private int mPosition;
  private String mPrefString;

  /**
   * -1 means locked, 0 unlocked with no stars, 1 to 3 the best rating earned.
   */
  private int mNumStars;
  private Texture mTexture;
  private Texture mSelectedTexture;

  private boolean mFinishedInArcade;

  private boolean mFinishedInRealistic;

  private boolean mPerfect;

  private int mNumMiceCaptured;

  /**
   * Highest pill award already paid, so replays only pay the difference.
   */
  private int mPillsGiven;

  /**
   * Pills paid by the latest onLevelFinished, or 0 when nothing new was due.
   */
  private int mPillsToGiveThisTime;

  public Level(final Context context, final GameWorld world, final int position, boolean locked) {
    mPrefString = String.format(PREF_LEVEL_STAR_FORMAT, world.getName(), position);
    mWorld = world;
    mPosition = position;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    // The locked flag only sets the default; a stored value always wins, so an earlier unlock
    // survives it.
    mNumStars = pref.getInt(mPrefString, locked ? -1 : 0);
    mFinishedInArcade = pref.getBoolean(String.format(LEVEL_CONTROL_ARCADE_FORMAT, world.getName(), position), false);
    mFinishedInRealistic = pref.getBoolean(String.format(LEVEL_CONTROL_REALISTIC_FORMAT, world.getName(), position), false);
    mPerfect = pref.getBoolean(String.format(LEVEL_PERFECT_FORMAT, world.getName(), position), false);
    mNumMiceCaptured = pref.getInt(String.format(LEVEL_MICE_CAPTURED_FORMAT, world.getName(), position), 0);
    mPillsGiven = pref.getInt(String.format(LEVEL_PILLS_GIVEN_FORMAT, world.getName(), position), 0);
  }
  
  /**
   * Overwrites any stored star count with 0, then drops the cached textures so they are redrawn
   * with the unlocked background.
   */
  public final void unlock(final Context context) {
    mNumStars = 0;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final Editor editor = prefs.edit();
    editor.putInt(mPrefString, mNumStars);
    editor.commit();
    
    // clear out cached textures
    mTexture = null;
    mSelectedTexture = null;
  }

  public final void onLevelFinished(final Context context, final int numStars, final XmlSceneController controller) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final Editor editor = prefs.edit();

    // Only a higher mouse count replaces the stored one.
    if (controller.getCapturedMice() > mNumMiceCaptured) {
      mNumMiceCaptured = controller.getCapturedMice(); 
      editor.putInt(String.format(LEVEL_MICE_CAPTURED_FORMAT, mWorld.getName(), mPosition), mNumMiceCaptured);
    }
    
    // Only the flag for the current control mode is set; the other keeps its value.
    if (Settings.isControlModeRealistic(prefs)) {
      mFinishedInRealistic = true;
      editor.putBoolean(String.format(LEVEL_CONTROL_REALISTIC_FORMAT, mWorld.getName(), mPosition), true);
    } else {
      mFinishedInArcade = true;
      editor.putBoolean(String.format(LEVEL_CONTROL_ARCADE_FORMAT, mWorld.getName(), mPosition), true);
    }
    
    // Example: a 1-star finish paid 10; a later 3-star finish is due 50, pays 40 and records 50. A
    // following 2-star finish is due 25, which is below 50, so it pays 0.
    int numPillsToGive = getPillsToGive(numStars);
    if (mPillsGiven < numPillsToGive) {
      mPillsToGiveThisTime = numPillsToGive - mPillsGiven;
      mWorld.awardPills(mPillsToGiveThisTime);
      mPillsGiven = numPillsToGive;
      editor.putInt(String.format(LEVEL_PILLS_GIVEN_FORMAT, mWorld.getName(), mPosition), mPillsGiven);
    }
    else {
      mPillsToGiveThisTime = 0;
    }
    
    // Stars only ever increase. Textures are cleared because stars are drawn on them, and the
    // world is asked to unlock after mNumStars holds the new value.
    if (numStars > mNumStars) {
      mNumStars = numStars;
      editor.putInt(mPrefString, mNumStars);
      // clear out cached textures
      mTexture = null;
      mSelectedTexture = null;
      mWorld.unlockNewLevelsIfPossible(context);
    }

    // Perfect needs exactly 3 mice and life exactly 1.0f; once set it is never cleared.
    if (controller.getCapturedMice() == 3 && controller.getLife() == 1.0f) {
      mPerfect = true;
      editor.putBoolean(String.format(LEVEL_PERFECT_FORMAT, mWorld.getName(), mPosition), true);
    }
    // All changes from this finish are written in one commit.
    editor.commit();
  }

  /**
   * Pays for the current stars only if nothing was paid before; e.g. 2 stars and 0 given returns
   * 25 and records it. The caller must commit the editor. Locked or 0-star levels return 0 and
   * leave mPillsGiven at 0.
   */
  public final int getRemainingPillsToGive(final Editor editor) {
    if (mPillsGiven > 0) {
      return 0;
    }
    else {
      int pillsToGive = getPillsToGive(mNumStars);
      mPillsGiven = pillsToGive;
      editor.putInt(String.format(LEVEL_PILLS_GIVEN_FORMAT, mWorld.getName(), mPosition), mPillsGiven);
      return pillsToGive;
    }
  }

  public final int getPillsToGiveThisTime() {
    return mPillsToGiveThisTime;
  }

  private int getPillsToGive(int numStars) {
    int pillsToGive;
    // Star counts outside 1 to 3, including 0 and -1, map to no pills.
    switch (numStars) {
    case 1:
      pillsToGive = 10;
      break;
    case 2:
      pillsToGive = 25;
      break;
    case 3:
      pillsToGive = 50;
      break;
    default:
      pillsToGive = 0;
      break;
    }
    return pillsToGive;
  }
  
  public final boolean isLocked() {
    return mNumStars == -1;
  }

  public final int getNumStars() {
    return mNumStars;
  }

  public final String getLevelName() {
    // Display name is the 1-based position: position 0 shows "1".
    return String.valueOf(mPosition + 1);
  }

  public final CharSequence getWorldName() {
    return mWorld.getDisplayName();
  }

  public final boolean wasCompletedWithArcade() {
    return mFinishedInArcade;
  }

  public final boolean wasCompletedWithRealistic() {
    return mFinishedInRealistic;
  }

  public final Texture getSelectedTexture(final Context context) {
    if (mSelectedTexture == null) {
      // The locked or unlocked background is chosen when the texture is built and stays cached
      // until unlock or a star improvement clears it.
      mSelectedTexture = createTexture(context, isLocked() ? R.drawable.menu_item_backlocked_selected : R.drawable.menu_item_back_selected);
    }
    return mSelectedTexture;
  }
  
  public final Texture getTexture(final Context context) {
    if (mTexture == null) {
      mTexture = createTexture(context, isLocked() ? R.drawable.menu_item_backlocked : R.drawable.menu_item_back);
    }
    return mTexture;
  }

  private final Texture createTexture(final Context context, int backgroundResource) {
    
    // Layers are drawn in order: white fill, background, bonus image or level number, then stars.
    final Bitmap bitmap = Bitmap.createBitmap(LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint textPaint = new Paint();
    
    // fill with white
    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Style.FILL);
    canvas.drawRect(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE, textPaint);
    
    // draw background
    Drawable drawable = context.getResources().getDrawable(backgroundResource);
    drawable.setBounds(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE);
    drawable.draw(canvas);

    // Positions 24 and above get the bonus image instead of a number.
    if (mPosition > 23) {
      drawable = context.getResources().getDrawable(R.drawable.menu_item_bonus);
      drawable.setBounds(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE);
      drawable.draw(canvas);
    }
    else {
      // draw level number
      textPaint.setTextSize(64f);
      textPaint.setTextAlign(Align.CENTER);
      textPaint.setAntiAlias(true);

      Typeface typeface = SpaceCat.getCustomTypeface(context.getApplicationContext());
      textPaint.setTypeface(typeface);
      // Centred horizontally at 64, half the texture width, with the baseline at 68.
      canvas.drawText(getLevelName(), 64, 68, textPaint);
    }

    // draw stars, if not locked
    if (!isLocked()) {
      // 0 stars draws no star overlay.
      switch (getNumStars()) {
      case 1:
        drawable = context.getResources().getDrawable(R.drawable.menu_item_1stars);
        drawable.setBounds(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE);
        drawable.draw(canvas);
        break;
      case 2:
        drawable = context.getResources().getDrawable(R.drawable.menu_item_2stars);
        drawable.setBounds(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE);
        drawable.draw(canvas);
        break;
      case 3:
        drawable = context.getResources().getDrawable(R.drawable.menu_item_3stars);
        drawable.setBounds(0, 0, LEVEL_ITEM_TEXTURE_SIZE, LEVEL_ITEM_TEXTURE_SIZE);
        drawable.draw(canvas);
        break;
      }
    }

    return new Texture(bitmap);
  }

  public final Level getNextLevel() {
    // Returns null for the world's last level.
    return mPosition + 1 < mWorld.getLevelCount() ? mWorld.getLevel(mPosition + 1) : null;
  }

  public final int getPosition() {
    return mPosition;
  }

  public final String getFileName() {
    return String.format(LEVEL_RESOURCE_FORMAT, mWorld.getName(), getPosition());
  }
  
  public final String getTextureFileName() {
    return mWorld.getName() + "_textures";
  }

  public final String getItemsFileName() {
    return mWorld.getName() + "_items";
  }

  public final boolean isPerfect() {
    return mPerfect;
  }

  public final float getOctreeSizeMultiplier() {
    // Worlds whose name ends in "01" get 1.3, all others 1.
    return mWorld.getName().endsWith("01") ? 1.3f : 1;
  }

  public final String getTextureName() {
    // Position 0 gives "level_1", matching the number drawn on the texture.
    return MENU_LEVEL_TEXTURE + "_" + getLevelName();
  }

  public final String getSelectedTextureName() {
    return MENU_LEVEL_SELECTED_TEXTURE + "_" + getLevelName();
  }
}
