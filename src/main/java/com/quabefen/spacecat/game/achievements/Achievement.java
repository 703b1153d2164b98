/*
 * Keeps one achievement's locked or unlocked state, reads it from shared preferences when built,
 * and writes the unlock back to them. The achievement id is inserted into fixed formats to build
 * the preference key, the asset path of its badge image and the names of its title and description
 * string resources. Each subclass supplies validate; check calls it and, when it returns true,
 * unlocks, saves and asks the controller to show the unlock. For example, id "50_mice" gives the
 * key "pref_ach_50_mice_locked" and the string field "ach_name_50_mice".
 */
package com.quabefen.spacecat.game.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.quabefen.spacecat.R;
import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.XmlSceneController;

import java.io.InputStream;
import java.lang.reflect.Field;

public abstract class Achievement {
    private static final String ACHIEVMENT_DRAWABLE_FORMAT = "SLAwards.bundle/Award.%s.achieved.png";
    private static final String ACHIEVMENT_DESCRIPTION_FORMAT = "ach_desc_%s";
    private static final String ACHIEVMENT_TITLE_FORMAT = "ach_name_%s";
    private static final String ACHIEVMENT_PREF_FORMAT = "pref_ach_%s_locked";
    
    private SharedPreferences mPrefs;
    private boolean mLocked;
    private String mId;
    
    public Achievement(SharedPreferences pref, String achievementId) {
        mPrefs = pref;
        mId = achievementId;
        // A missing preference key counts as locked, so on a fresh install every achievement
        // starts locked.
        mLocked = pref.getBoolean(getAchievementPref(), true);
    }
    
    public Drawable getDrawable(Context context) {
        Drawable res;
        // A locked achievement always shows the shared placeholder, and so does an unlocked one
        // whose asset can't be opened or decoded (the catch below).
        if(mLocked) {
            res = context.getResources().getDrawable(R.drawable.achievement_0);
        } else {
            try {
                String fname = String.format(ACHIEVMENT_DRAWABLE_FORMAT, mId);
                InputStream stream = context.getResources().getAssets().open(fname);
                
                res = BitmapDrawable.createFromStream(stream, null);
                stream.close();
            } catch (Exception e) {
                res = context.getResources().getDrawable(R.drawable.achievement_0);
            }
        }
        
        return res;
    }
    
    public int getResDescriptionId() {
        int res = R.string.app_name;
        try {
            // Resolves the generated resource id by reflection on the static field named after the
            // id; if no such field exists, the app name string is returned instead.
            Field field = R.string.class.getField(String.format(ACHIEVMENT_DESCRIPTION_FORMAT, mId));
            res = field.getInt(null);
        } catch (Exception e) { }

        return res;
    }
    
    public int getResTitleId() {
        int res = R.string.app_name;
        try {
            Field field = R.string.class.getField(String.format(ACHIEVMENT_TITLE_FORMAT, mId));
            res = field.getInt(null);
        } catch (Exception e) { }

        return res;
    }
    
    private String getAchievementPref() {
        return String.format(ACHIEVMENT_PREF_FORMAT, mId);
    }
    
    /**
     * Does not look at mLocked itself, so calling it again on an unlocked achievement would unlock
     * and display it again; the manager only calls it for achievements still in its locked list.
     */
    public boolean check(XmlSceneController controller, GameEvent event, DatabaseInterfaceService gameStickInterface) {
        boolean added = false;
        if(validate(controller, event)) {
            //Unlock achievement
            mLocked = false;
            
            //Save to local prefs
            Editor editor = mPrefs.edit();
            editor.putBoolean(getAchievementPref(), false);
            // commit writes synchronously, so the unlock is on disk before the display call below.
            editor.commit();
            
            //Display unlocked achievement
            controller.displayUnlockedAchievement(this, gameStickInterface);
            added = true;
        }
        
        return added;
    }
    
    public boolean isLocked() {
        return mLocked;
    }
    
    public String getId() {
        return mId;
    }

    protected abstract boolean validate(XmlSceneController controller, GameEvent event);
}
