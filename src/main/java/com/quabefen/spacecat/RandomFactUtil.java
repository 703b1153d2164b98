package com.quabefen.spacecat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks the tips shown on the loading screen. The tips are the strings R.string.tip_01, tip_02, ...
 * found by name, so adding a string adds a tip. No tip repeats until every tip has been shown.
 */
public class RandomFactUtil {

    private static final String TIP_FORMAT = "tip_%02d";

    private Context mContext;
    private ArrayList<Integer> mAllFacts;
    private ArrayList<Integer> mUnusedFacts;
    private Random mRandom;

    public RandomFactUtil(Context context) {
        mContext = context;
        mRandom = new Random();
        mAllFacts = new ArrayList<Integer>();
        // Numbering starts at 01 and ends at the first missing field.
        for (int i = 1;; i++) {
            try {
                mAllFacts.add(R.string.class.getField(String.format(TIP_FORMAT, i)).getInt(null));
            } catch (Exception e) {
                break;
            }
        }
        mUnusedFacts = new ArrayList<Integer>(mAllFacts);
    }

    /**
     * Once every tip was shown, all of them are offered again.
     */
    public String getNonRepeatingRandomFact() {
        if (mUnusedFacts.isEmpty()) {
            mUnusedFacts.addAll(mAllFacts);
        }
        int resId = mUnusedFacts.remove(mRandom.nextInt(mUnusedFacts.size()));
        return mContext.getString(resId);
    }
}
