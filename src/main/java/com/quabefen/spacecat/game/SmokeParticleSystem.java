package com.quabefen.spacecat.game;

import android.content.res.Resources;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.game.utils.Particle;
import com.quabefen.spacecat.game.utils.ParticleSystem;
import com.threed.jpct.SimpleVector;

/**
 * The smoke of the cat's engine: while the motor works, a puff leaves the nozzle now and then and
 * flies away from the ship, opposite to its thrust, growing and fading.
 */
public class SmokeParticleSystem extends ParticleSystem {
    private static final long TIMESPAN_BETWEEN_PARTICLES = 75;
    /**
     * How far below the ship's centre the nozzle is.
     */
    private static final float NOZZLE_DISTANCE = 30f;
    private static final float SMOKE_SPEED = 2f;

    private long mTimeUntilNextParticle = 0;
    private SimpleVector mSpawnPosition = new SimpleVector();

    public SmokeParticleSystem(Resources res) {
        super(res, "smoke", R.raw.smoke, 20, 1000f, 6f, 30f, 12f, true, 0.01f);
    }

    /**
     * @param position the centre of the ship
     * @param rotation the ship's tilt: its thrust points to (-sin, -cos), so the smoke goes to
     * (sin, cos)
     */
    public synchronized void onUpdate(long frameTime, boolean motorWorking, SimpleVector position, float rotation) {
        mTimeUntilNextParticle -= frameTime;
        if (motorWorking && mTimeUntilNextParticle < 0 && !mParticlePool.isEmpty()) {
            float dirX = (float) Math.sin(rotation);
            float dirY = (float) Math.cos(rotation);

            mSpawnPosition.set(position);
            mSpawnPosition.x += dirX * NOZZLE_DISTANCE;
            mSpawnPosition.y += dirY * NOZZLE_DISTANCE;

            Particle p = mParticlePool.remove(0);
            p.initParticle(mSpawnPosition, dirX * SMOKE_SPEED, dirY * SMOKE_SPEED);
            mVisibleParticles.add(p);

            mTimeUntilNextParticle = TIMESPAN_BETWEEN_PARTICLES;
        }
        super.onUpdate(frameTime);
    }
}
