package com.quabefen.spacecat;

import android.content.Context;
import android.media.SoundPool;

import java.util.Random;

/**
 * One hit sound with one or more variants, each loaded into the pool once. Every play picks one
 * variant at random.
 */
public class SoundInfo {

    private int[] mSoundIds;
    private Random mRandom;

    public SoundInfo(Context context, SoundPool soundPool, int... resIds) {
        mRandom = new Random();
        mSoundIds = new int[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            mSoundIds[i] = soundPool.load(context, resIds[i], 1);
        }
    }

    /**
     * Plays at full volume on both sides, once, at normal rate.
     */
    public void play(SoundPool soundPool) {
        int soundId = mSoundIds[mRandom.nextInt(mSoundIds.length)];
        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
