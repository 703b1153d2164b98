/*
 * Plays game audio through two channels: short collision sounds from a SoundPool keyed by object
 * type, and one MediaPlayer per game event for the engine and refuelling loops and the one-shot
 * death and win sounds. load fills both maps and unload releases the pool and every player, so
 * reload builds a new pool between the two. Playback is skipped while sound is disabled, but
 * loading still happens.
 */
package com.quabefen.spacecat;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.quabefen.spacecat.game.GameEvent;
import com.quabefen.spacecat.game.behavior.ObjectType;

import java.util.HashMap;

public class SoundManager {

    /**
     * At most ten pool sounds play at once, on the music stream.
     */
    private static final int MAX_STREAMS = 10;

    private SoundPool mSoundPool;
    private HashMap<ObjectType, SoundInfo> mSoundsMap;
    private HashMap<GameEvent, MediaPlayer> mSoundEventMap;
    private boolean mSoundEnabled;
    private Activity mActivity;

    public SoundManager(SpaceCatActivity activity, boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mSoundEventMap = new HashMap<GameEvent, MediaPlayer>();
        mActivity = activity;
        load();
    }

    /**
     * Several ids give one object type a set of sounds, as WALL gets three.
     */
    private void loadHitSound(Context context, ObjectType objectType, int... resId) {
        mSoundsMap.put(objectType, new SoundInfo(mActivity, mSoundPool, resId));
    }

    public void playSoundForHitEvent(ObjectType objectType, boolean painful) {
        if (mSoundEnabled) {
            // Non-solid objects sound on every contact; solid ones only when the hit hurt.
            if (!objectType.isSolid() || painful) {
                SoundInfo sound = mSoundsMap.get(objectType);
                if (sound != null) {
                    sound.play(mSoundPool);
                }
            }

        }
    }

    public synchronized void playSoundForEvent(GameEvent event) {
        if (mSoundEnabled) {
            // Events that stop the engine pause its loop before their own sound is handled.
            if (event.shouldStopEngineSound()) {
                MediaPlayer mp = mSoundEventMap.get(GameEvent.ENGINE_START_WORKING);
                if (mp != null && mp.isPlaying()) {
                    mp.pause();
                }
            }

            final MediaPlayer mp;

            switch (event) {
                case STOP_REFUELING: {
                    mp = mSoundEventMap.get(GameEvent.START_REFUELING);
                    if (mp != null && mp.isPlaying()) {
                        mp.pause();
                    }
                    break;
                }
                case ENGINE_START_WORKING: {
                    mp = mSoundEventMap.get(GameEvent.ENGINE_START_WORKING);
                    // Checking isPlaying keeps repeated engine events from restarting the loop; a
                    // paused loop resumes where it stopped.
                    if (mp != null && !mp.isPlaying()) {
                        mp.start();
                    }
                    break;
                }
                default: {
                    // Events with no mapped player stay silent.
                    mp = mSoundEventMap.get(event);
                    if (mp != null) {
                        mp.start();
                    }
                }
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public void reload() {
        unload();
        // the old pool was released by unload
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        load();
    }

    private void load() {
        // If any MediaPlayer.create throws, the remaining players are skipped but the hit sounds
        // below still load.
        try {

            MediaPlayer mp = MediaPlayer.create(mActivity, R.raw.motor_sound);
            mp.setLooping(true);
            mSoundEventMap.put(GameEvent.ENGINE_START_WORKING, mp);

            mp = MediaPlayer.create(mActivity, R.raw.sound_refuelling);
            mp.setLooping(true);
            mSoundEventMap.put(GameEvent.START_REFUELING, mp);

            mp = MediaPlayer.create(mActivity, R.raw.sound_death);
            mp.setLooping(false);
            mSoundEventMap.put(GameEvent.CAT_DEAD, mp);

            mp = MediaPlayer.create(mActivity, R.raw.sound_win);
            mp.setLooping(false);
            mSoundEventMap.put(GameEvent.CAT_WINS, mp);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mSoundsMap = new HashMap<ObjectType, SoundInfo>();
        loadHitSound(mActivity, ObjectType.MEDKIT, R.raw.cat_hit_medkit);
        loadHitSound(mActivity, ObjectType.MOUSE, R.raw.cat_hit_mouse);
        loadHitSound(mActivity, ObjectType.LASER, R.raw.cat_hit_laser);
        loadHitSound(mActivity, ObjectType.FAN, R.raw.cat_hit_laser);
        loadHitSound(mActivity, ObjectType.WALL, R.raw.cat_hit_solid, R.raw.cat_hit_solid2, R.raw.cat_hit_solid3);
        loadHitSound(mActivity, ObjectType.GLASS, R.raw.cat_hit_glass);

        // These three reuse the WALL SoundInfo instance instead of loading their own.
        mSoundsMap.put(ObjectType.GOAL_PAD, mSoundsMap.get(ObjectType.WALL));
        mSoundsMap.put(ObjectType.LANDING_PAD, mSoundsMap.get(ObjectType.WALL));
        mSoundsMap.put(ObjectType.SLIDER, mSoundsMap.get(ObjectType.WALL));
    }

    public void unload() {
        mSoundPool.release();
        mSoundsMap.clear();

        // Every player is released and the map emptied so load can refill it.
        for (MediaPlayer mp : mSoundEventMap.values()) {
            mp.release();
        }
        mSoundEventMap.clear();
    }
}
