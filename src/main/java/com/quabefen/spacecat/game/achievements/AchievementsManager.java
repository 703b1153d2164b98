/*
 * Builds the fixed set of achievements, keeps the ones still locked in a separate list, and tests
 * only those against each game event the controller reports. Achievements that unlock are dropped
 * from the locked list, so each one fires at most once per run, and their saved preference keeps
 * them out of the list on later runs. Each achievement is an anonymous subclass whose rule reads
 * controller counters and matches one event type. The class also registers as the response
 * listener of the GameStick database service it hands to each unlock, but every response callback
 * is empty.
 */
package com.quabefen.spacecat.game.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.playjam.gamestick.databaseinterfaceservice.Achievements;
import com.playjam.gamestick.databaseinterfaceservice.AppItems;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;
import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.XmlSceneController;

import java.io.InputStream;
import java.util.ArrayList;

public class AchievementsManager implements DatabaseInterfaceService.IJavaDatabaseInterfaceResponse {
    private DatabaseInterfaceService mGameStickInterface;
    private boolean mLoaded;
    private ArrayList<Achievement> mLocked;
    private ArrayList<Achievement> mAll;
    
    /**
     * Construction order matters: mAll must be filled before the locked list is built from it, and
     * mLoaded stays false until then so checkAchievements ignores events that arrive earlier.
     */
    public AchievementsManager(XmlSceneController controller, Context context) {
        mGameStickInterface = new DatabaseInterfaceService(context, this);
        mLoaded = false;
        
        mAll = new ArrayList<Achievement>();
        populateAchievements(context);
        
        mLocked = new ArrayList<Achievement>();
        // The locked list keeps the order of mAll, so pill_master, added last, is always checked
        // last.
        for(int i = 0; i < mAll.size(); i++) {
            if(mAll.get(i).isLocked()) {
                mLocked.add(mAll.get(i));
            }
        }
        mLoaded = true;
    }
    
    private void populateAchievements(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        mAll.add(new Achievement(pref, "license_arcade") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                // The rules for license_arcade and license_realistic, the two star counts and
                // 10_perfect compare a running total with a threshold and are tested only on
                // CAT_WINS, so reaching a threshold unlocks on the next win rather than at once.
                return event == GameEvent.CAT_WINS && controller.getNumberPassedLevelsWithArcade(0) >= 24;
            }
        });
        
        mAll.add(new Achievement(pref, "license_realistic") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.getNumberPassedLevelsWithRealistic(0) >= 24;
            }
        });
        
        mAll.add(new Achievement(pref, "empty_finish") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                // Needs fuel to be exactly zero at the win; any small remainder fails the float
                // comparison.
                return event == GameEvent.CAT_WINS && controller.getFuel() == 0f;
            }
        });
        
        mAll.add(new Achievement(pref, "half_star") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.getStarCount(0) >= 36;
            }
        });
        
        mAll.add(new Achievement(pref, "all_star") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.getStarCount(0) >= 72;
            }
        });
        
        mAll.add(new Achievement(pref, "50_mice") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                // Tested on every capture, so the 50th capture unlocks at once; 100_mice then
                // unlocks on the 100th.
                return event == GameEvent.MOUSE_CAPTURED && controller.getTotalMice() >= 50;
            }
        });
        
        mAll.add(new Achievement(pref, "100_mice") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.MOUSE_CAPTURED && controller.getTotalMice() >= 100;
            }
        });
        
        mAll.add(new Achievement(pref, "danger_finish") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.getLife() <= 0.1f;
            }
        });
        
        mAll.add(new Achievement(pref, "refuel_empty") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                // Fires when refuelling starts with an exactly empty tank, not on a win.
                return event == GameEvent.START_REFUELING && controller.getFuel() == 0f;
            }
        });
        
        mAll.add(new Achievement(pref, "perfect_level") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.wasPerfect();
            }
        });
        
        mAll.add(new Achievement(pref, "10_perfect") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                return event == GameEvent.CAT_WINS && controller.getNumPerfectLevels() >= 10;
            }
        });
        
        mAll.add(new Achievement(pref, "pill_master") {
            @Override
            protected boolean validate(XmlSceneController controller, GameEvent event) {
                // Unlocked when this is the last achievement still locked
                return AchievementsManager.this.mLocked.size() == 1;
            }
        });        
    }
    
    
    public void checkAchievements(XmlSceneController controller, GameEvent event) {
        if(mLoaded) {
            // On removal, i-- makes the loop recheck index i, which now holds the next
            // achievement; without it the one after each unlock would be skipped for that event.
            // For example, with [A, B, C] and A unlocking, B moves to index 0 and is still tested.
            for(int i = 0; i < mLocked.size(); i++) {
                if(mLocked.get(i).check(controller, event, mGameStickInterface)) {
                    mLocked.remove(i);
                    i--;
                }
            }
        }
    }
    
    /**
     * None of the service responses is handled; failures and replies are ignored.
     */
    @Override
    public void DatabaseRequestFailed (DatabaseInterfaceService.Request request, String error) {
        
    }

    @Override
    public void Analytics_GameEvent_Response () {
        
    }

    @Override
    public void InAppPurchase_GetItemsForPurchase_Response (AppItems appItems) {
        
    }

    @Override
    public void InAppPurchase_PurchaseItem_Response (boolean success) {
        
    }

    @Override
    public void InAppPurchase_GetPurchasedItems_Response (AppItems appItems) {
        
    }
    
    @Override
    public void InAppPurchase_GetPurchasedItemURL_Response (String url) {
        
    }
    
    @Override
    public void Achievement_SetAchievementComplete_Response () {
        
    }
    
    @Override
    public void Achievement_GetAllAchievements_Response(Achievements achievements) {
        
    }
    
    @Override
    public void LeaderBoard_GetRange_Response(LeaderboardData scores) {
        
    }
    
    @Override
    public void LeaderBoard_GetNearest_Response(LeaderboardData scores) {
        
    }
    
    @Override
    public void LeaderBoard_GetTop50_Response(LeaderboardData scores) {
        
    }
    
    @Override
    public void LeaderBoard_SaveScore_Response() {
        
    }
    
    @Override
    public void Game_SaveState_Response() {
        
    }
    
    @Override
    public void Game_LoadState_Response(InputStream SavedState) {
        
    }
}
