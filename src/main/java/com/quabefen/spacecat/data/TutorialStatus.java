package com.quabefen.spacecat.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.quabefen.spacecat.game.GameEvent;

import java.util.EnumSet;

/**
 * The in-game tutorials still to show, one per game event. A tutorial removed here is stored as
 * shown under "pref_tutorial_" plus the event's name, so it never shows again. Nothing is pending
 * until load has run.
 */
public class TutorialStatus {

	private static final String PREF_TUTORIAL_SHOWN = "pref_tutorial_%s";

	/**
	 * The events that have a tutorial text in TutorialDialog and are shown during play.
	 */
	private static final GameEvent[] TUTORIAL_EVENTS = { GameEvent.LANDED_ON_PAD,
		GameEvent.CAT_MOVES, GameEvent.CAT_HITS_OBJECT, GameEvent.MOUSE_CAPTURED,
		GameEvent.GOAL_PAD_ON_SIGHT, GameEvent.FUEL_LOW, GameEvent.MEDKIT_ON_SIGHT };

	private SharedPreferences mPrefs;
	private EnumSet<GameEvent> mPending;

	public TutorialStatus(Activity activity) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mPending = EnumSet.noneOf(GameEvent.class);
	}

	public void load() {
		mPending.clear();
		for (GameEvent event : TUTORIAL_EVENTS) {
			if (!mPrefs.getBoolean(String.format(PREF_TUTORIAL_SHOWN, event.name()), false)) {
				mPending.add(event);
			}
		}
	}

	public boolean contains(GameEvent event) {
		return mPending.contains(event);
	}

	public void remove(GameEvent event) {
		mPending.remove(event);
		Editor editor = mPrefs.edit();
		editor.putBoolean(String.format(PREF_TUTORIAL_SHOWN, event.name()), true);
		editor.commit();
	}
}
