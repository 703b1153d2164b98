package com.quabefen.spacecat.game;

import android.content.res.Resources;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.game.utils.Particle;
import com.quabefen.spacecat.game.utils.ParticleSystem;
import com.threed.jpct.SimpleVector;

/**
 * Sparks of a painful hit: a handful burst out of the ship's upper half at once and shrink away.
 */
public class SparksParticleSystem extends ParticleSystem {
    private static final int SPARKS_PER_HIT = 5;
    private static final float MIN_SPEED = 2f;
    private static final float MAX_SPEED = 4f;

    public SparksParticleSystem(Resources res) {
        super(res, "sparks", R.raw.sparks, 15, 600f, 4f, 1f, 15f, true, 0.02f);
    }

    /**
     * @param position where the ship is hit
     * @param rotation the ship's tilt: its top points to (-sin, -cos), and the sparks fly within a
     * quarter turn of it
     */
    public synchronized void spawnParticles(SimpleVector position, float rotation) {
        for (int i = 0; i < SPARKS_PER_HIT && !mParticlePool.isEmpty(); i++) {
            double angle = rotation + (mRandom.nextFloat() - 0.5f) * Math.PI;
            float speed = MIN_SPEED + mRandom.nextFloat() * (MAX_SPEED - MIN_SPEED);

            Particle p = mParticlePool.remove(0);
            p.initParticle(position, (float) -Math.sin(angle) * speed, (float) -Math.cos(angle) * speed);
            mVisibleParticles.add(p);
        }
    }
}
