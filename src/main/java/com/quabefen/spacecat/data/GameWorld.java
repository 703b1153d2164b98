package com.quabefen.spacecat.data;

import android.content.Context;

import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCatActivity;
import com.quabefen.spacecat.menu.MainMenuScene;

import java.util.ArrayList;

/**
 * A world of levels. The name ("level00", "level01") prefixes the world's level files and the
 * preference keys of its levels. Each list is built from the stored preferences, so it always
 * shows the saved progress; the first level of a world is unlocked from the start.
 */
public class GameWorld {

  private static final String[] WORLD_NAMES = { "level00", "level01" };
  /**
   * Titles by world position; they are also the store's titles of the items "world_0" and
   * "world_1".
   */
  private static final int[] WORLD_TITLES = { R.string.world_0_title, R.string.world_1_title };

  private Context mContext;
  private String mName;
  private int mTitle;
  private ArrayList<Level> mLevels;

  private GameWorld(final Context context, final String name, final int title) {
    mContext = context.getApplicationContext();
    mName = name;
    mTitle = title;
    mLevels = new ArrayList<Level>();
    for (int i = 0; i < MainMenuScene.NUM_LEVELS_PER_WORLD; i++) {
      mLevels.add(new Level(mContext, this, i, i != 0));
    }
  }

  /**
   * The second world is listed only while SpaceCatActivity.WORLD_2_IS_INCLUDED.
   */
  public static ArrayList<GameWorld> getWorldList(final Context context) {
    final int numWorlds = SpaceCatActivity.WORLD_2_IS_INCLUDED ? WORLD_NAMES.length : 1;
    final ArrayList<GameWorld> worlds = new ArrayList<GameWorld>();
    for (int i = 0; i < numWorlds; i++) {
      worlds.add(new GameWorld(context, WORLD_NAMES[i], WORLD_TITLES[i]));
    }
    return worlds;
  }

  public final String getName() {
    return mName;
  }

  public final String getDisplayName() {
    return mContext.getString(mTitle);
  }

  public final Level getLevel(final int position) {
    return mLevels.get(position);
  }

  public final int getLevelCount() {
    return mLevels.size();
  }

  /**
   * The pills count at once in the local balance and wait as pending until the store screen sends
   * them to the server.
   */
  public final void awardPills(final int pills) {
    PillTreeTools.addPillCoins(mContext, pills);
    Settings.addPendantPills(mContext, pills);
  }

  /**
   * A level with at least one star unlocks the level after it. Reads the levels of this world as
   * they are in memory, so a finish whose stars are not yet committed already counts.
   */
  public final void unlockNewLevelsIfPossible(final Context context) {
    for (int i = 0; i + 1 < mLevels.size(); i++) {
      final Level next = mLevels.get(i + 1);
      if (mLevels.get(i).getNumStars() > 0 && next.isLocked()) {
        next.unlock(context);
      }
    }
  }

  public final int getNumberPassedLevelsWithArcade() {
    int count = 0;
    for (Level level : mLevels) {
      if (level.wasCompletedWithArcade()) {
        count++;
      }
    }
    return count;
  }

  public final int getNumberPassedLevelsWithRealistic() {
    int count = 0;
    for (Level level : mLevels) {
      if (level.wasCompletedWithRealistic()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Locked levels (-1 stars) add nothing.
   */
  public final int getStarCount() {
    int stars = 0;
    for (Level level : mLevels) {
      if (level.getNumStars() > 0) {
        stars += level.getNumStars();
      }
    }
    return stars;
  }

  public final int getPerfectCount() {
    int count = 0;
    for (Level level : mLevels) {
      if (level.isPerfect()) {
        count++;
      }
    }
    return count;
  }
}
