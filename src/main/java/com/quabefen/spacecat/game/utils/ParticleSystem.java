package com.quabefen.spacecat.game.utils;

import android.content.res.Resources;

import com.quabefen.spacecat.game.XmlSceneController;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.Random;

/**
 * A fixed number of particles: billboards with one texture that grow or shrink from a start scale
 * to an end scale over their life time and may fade out. Subclasses take particles from
 * mParticlePool, start them (Particle.initParticle) and put them into mVisibleParticles; onUpdate
 * moves the visible ones and gives them back to the pool when their life is over.
 */
public class ParticleSystem {
    /**
     * The time of one update; particle speeds are distances per update of this time.
     */
    public static final float FRAME_TIME = XmlSceneController.UPDATE_TIMESTAMP;

    protected ArrayList<Particle> mParticlePool;
    protected ArrayList<Particle> mVisibleParticles;
    protected Random mRandom = new Random();

    private Particle[] mParticles;
    private float mLifeTime;
    private float mStartScale;
    private float mEndScale;
    private float mTransparency;
    private boolean mFadeOut;
    private float mJitter;

    /**
     * @param name the name of the particles' texture in the TextureManager, loaded from textureRes
     * if missing
     * @param count how many particles the system has
     * @param lifeTime how long a particle lives
     * @param startScale the particles' scale when born (the base billboard is 1 by 1)
     * @param endScale their scale when their life is over
     * @param transparency their transparency (as Object3D.setTransparency takes it) when born
     * @param fadeOut whether the transparency falls to 0 over their life
     * @param jitter how far a particle may stray at random, along x and y, per time unit
     */
    public ParticleSystem(Resources res, String name, int textureRes, int count, float lifeTime,
            float startScale, float endScale, float transparency, boolean fadeOut, float jitter) {
        mLifeTime = lifeTime;
        mStartScale = startScale;
        mEndScale = endScale;
        mTransparency = transparency;
        mFadeOut = fadeOut;
        mJitter = jitter;

        TextureManager tm = TextureManager.getInstance();
        if (!tm.containsTexture(name)) {
            tm.addTexture(name, new Texture(res.openRawResource(textureRes), true));
        }

        Object3D shape = Primitives.getPlane(1, 1);
        mParticles = new Particle[count];
        mParticlePool = new ArrayList<Particle>(count);
        mVisibleParticles = new ArrayList<Particle>(count);
        for (int i = 0; i < count; i++) {
            Particle p = new Particle(shape, name);
            p.setName(name + "_particle" + i);
            p.setScale(startScale);
            p.setTransparency((int) transparency);
            mParticles[i] = p;
            mParticlePool.add(p);
        }
    }

    /**
     * Moves, scales and fades the visible particles by the elapsed time; those whose life is over
     * are hidden and go back to the pool.
     */
    public synchronized void onUpdate(long timestamp) {
        for (int i = mVisibleParticles.size() - 1; i >= 0; i--) {
            Particle p = mVisibleParticles.get(i);
            float jitterX = (mRandom.nextFloat() * 2 - 1) * mJitter * timestamp;
            float jitterY = (mRandom.nextFloat() * 2 - 1) * mJitter * timestamp;
            float lived = p.onUpdate(timestamp, mLifeTime, jitterX, jitterY);
            if (lived >= 1) {
                p.setVisibility(false);
                mVisibleParticles.remove(i);
                mParticlePool.add(p);
            } else {
                p.setScale(mStartScale + (mEndScale - mStartScale) * lived);
                if (mFadeOut) {
                    p.setTransparency((int) (mTransparency * (1 - lived)));
                }
            }
        }
    }

    public void build(World world) {
        for (Particle p : mParticles) {
            p.build();
        }
    }

    public void addToWorld(World world) {
        for (Particle p : mParticles) {
            world.addObject(p);
        }
    }

    public void removeFromWorld(World world) {
        for (Particle p : mParticles) {
            world.removeObject(p);
        }
    }
}
