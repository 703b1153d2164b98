package com.quabefen.spacecat.game.utils;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

/**
 * One particle of a {@link ParticleSystem}: a billboard that flies at a constant speed (in units
 * per update of {@link ParticleSystem#FRAME_TIME}) until its life time is over. It is hidden while
 * it waits in the pool.
 */
public class Particle extends Object3D {
    private static final long serialVersionUID = 1L;

    private float mSpeedX;
    private float mSpeedY;
    /**
     * Time lived since initParticle.
     */
    private float mAge;

    /**
     * @param shape the shape all particles of a system share
     */
    public Particle(Object3D shape, String texture) {
        super(shape, true);
        setTexture(texture);
        setBillboarding(true);
        setVisibility(false);
    }

    /**
     * Starts the particle's life at the position given, flying at speedX, speedY.
     */
    public void initParticle(SimpleVector position, float speedX, float speedY) {
        clearTranslation();
        translate(position);
        mSpeedX = speedX;
        mSpeedY = speedY;
        mAge = 0;
        setVisibility(true);
    }

    public void setSpeed(float speedX, float speedY) {
        mSpeedX = speedX;
        mSpeedY = speedY;
    }

    /**
     * Moves the particle by its speed over the time given, plus the jitter, and ages it.
     * 
     * @return the part of its life it has lived, from 0 (just born) to 1 (over) and more
     */
    float onUpdate(long time, float lifeTime, float jitterX, float jitterY) {
        float frames = time / ParticleSystem.FRAME_TIME;
        translate(mSpeedX * frames + jitterX, mSpeedY * frames + jitterY, 0);
        mAge += time;
        return mAge / lifeTime;
    }
}
