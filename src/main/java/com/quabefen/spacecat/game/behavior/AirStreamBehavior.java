/*
 * Drives an airstream object: it turns a direction and speed into a fixed velocity, and other code
 * reads that velocity and an angle modifier through the getters. When high quality is on, it also
 * owns a dust particle system that starts at the upstream end of the stream and sends one particle
 * along it roughly every 1000 time units. The world and position calls are passed on to that
 * system, so with high quality off they do nothing. The inner particle class reads the outer
 * class's direction, speeds and random source.
 */
package com.quabefen.spacecat.game.behavior;

import android.content.Context;
import android.content.res.Resources;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.game.utils.Particle;
import com.quabefen.spacecat.game.utils.ParticleSystem;
import com.threed.jpct.CompositeObject3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.Random;

public class AirStreamBehavior extends ObjectBehavior {
    public static final String BEHAVIOR_AIRSTREAM_UP_SLOW = "airUpSlow";
    public static final String BEHAVIOR_AIRSTREAM_UP_FAST = "airUpFast";
    public static final String BEHAVIOR_AIRSTREAM_DOWN_SLOW = "airDownSlow";
    public static final String BEHAVIOR_AIRSTREAM_DOWN_FAST = "airDownFast";
    public static final String BEHAVIOR_AIRSTREAM_LEFT_SLOW = "airLeftSlow";
    public static final String BEHAVIOR_AIRSTREAM_LEFT_FAST = "airLeftFast";
    public static final String BEHAVIOR_AIRSTREAM_RIGHT_SLOW = "airRightSlow";
    public static final String BEHAVIOR_AIRSTREAM_RIGHT_FAST = "airRightFast";
    
    private static final long serialVersionUID = 1L;

    /**
     * Integer velocity components: magnitude 4 when slow, 8 when fast, along one axis only.
     */
    private int mSpeedX;
    private int mSpeedY;
    private float mTargetAngleModifier;
    private AirStreamType mAirstreamType;
    private boolean mHighQuality;
    private AirstreamParticleSystem mParticleSystem;
    
    Random sRand = new Random();
    
    public AirStreamBehavior(CompositeObject3D parent, XmlSceneController controller, String id, AirStreamType type, AirStreamSpeed speed, Context context) {
        super(parent, controller, ObjectType.AIRSTREAM, id);
        
        mAirstreamType = type;
        parent.setTransparency(255);
        
        // Every enum value sets both components, so the perpendicular one is always zero.
        switch(type) {
            case DOWN:
                mSpeedX = 0;
                mSpeedY = -4;
                break;
            case UP:
                mSpeedX = 0;
                mSpeedY = 4;
                break;
            case LEFT:
                mSpeedX = -4;
                mSpeedY = 0;
                break;
            case RIGHT:
                mSpeedX = 4;
                mSpeedY = 0;
                break;
        }
        
        if(speed == AirStreamSpeed.FAST) {
            mSpeedX *= 2;
            mSpeedY *= 2;
        }
        
        // Integer arithmetic before widening to float: LEFT fast gives mSpeedX -8 and a modifier
        // of 24, RIGHT slow gives -12, and vertical streams give 0.
        mTargetAngleModifier = - mSpeedX * 3;
        
        mHighQuality = Settings.isHighQualityEnabled(context);
        if(mHighQuality) {
            mParticleSystem = new AirstreamParticleSystem(context.getResources(), type);
        }
    }
    
    public enum AirStreamType {
        UP, DOWN, LEFT, RIGHT,
    }
    
    public enum AirStreamSpeed {
        SLOW, FAST,
    }

    public float getSpeedX() {
        return mSpeedX;
    }
    
    public float getSpeedY() {
        return mSpeedY;
    }
    
    public float getTargetAngleModifier() {
        return mTargetAngleModifier;
    }

    @Override
    public boolean onUpdate (long updateTimestamp) {
        // Uses the particle system without a null check; the null guards are in the world and
        // position methods, while this one is reached via requiresUpdate, which reports true only
        // in the case where the system is created.
        mParticleSystem.onUpdate(updateTimestamp);
        return false;
    }

    @Override
    public boolean requiresUpdate () {
        return mHighQuality;
    }
    
    @Override
    public void build(World world) {
        if(mParticleSystem != null) {
            mParticleSystem.build(world);
        }
    }
    
    @Override
    public void removeFromWorld(World world) {
        if(mParticleSystem != null) {
            mParticleSystem.removeFromWorld(world);
        }
    }
    
    @Override
    public void addToWorld(World world) {
        if(mParticleSystem != null) {
            mParticleSystem.addToWorld(world);
        }
    }
    
    @Override
    public void setPosition(float posX, float posY, float posZ) {
        if(mParticleSystem != null) {
            mParticleSystem.setPosition(posX, posY, posZ);
        }
    }
    
    public class AirstreamParticleSystem extends ParticleSystem {
        private static final float LENGTH = 350f;
        private static final long TIMSPAN_BETWEEN_PARTICLES = 1000;
        
        private SimpleVector mBaseVector;
        private SimpleVector mInitVector;
        private long mTimeUntilNextParticle = 0;
        private float mInitialX, mInitialY;
        
        public AirstreamParticleSystem(Resources res, AirStreamType type) {
            // Takes the dust texture from the raw resources; the numeric settings are parameters
            // of the shared ParticleSystem base.
            super(res, "airstream", R.raw.dust, 5, 5000f, 8.0f, 8.0f, 10.0f, true, 0.02f);
            mBaseVector = new SimpleVector();
            mInitVector = new SimpleVector();      
        }
        
        /**
         * Moves the emitter half of LENGTH (175) upstream of the object's centre, so particles
         * cross the whole stream. For example, a DOWN stream at y 100 emits from y 275 and
         * particles travel toward negative y.
         */
        public void setPosition(float posX, float posY, float posZ) {
            mInitialX = posX;
            mInitialY = posY;
            
            switch(mAirstreamType) {
                case DOWN:
                    mInitialY += LENGTH/2;
                    break;
                case UP:
                    mInitialY -= LENGTH/2;
                    break;
                case LEFT:
                    mInitialX += LENGTH/2;
                    break;
                case RIGHT:
                    mInitialX -= LENGTH/2;
                    break;
            }
            
            mBaseVector.set(mInitialX, mInitialY, posZ - 10);
        }
        
        @Override
        public synchronized void onUpdate(long timestamp) {
            // Counts the time to the next particle down by the value passed in, so that value is
            // treated as elapsed time. The first positive value drives it below zero and emits at
            // once.
            mTimeUntilNextParticle -= timestamp;
            
            // Emits at most one particle per update, and none while the pool is empty; the timer
            // is then left below zero so a particle follows as soon as one returns to the pool.
            if(mTimeUntilNextParticle < 0 && !mParticlePool.isEmpty()) {
                Particle p = mParticlePool.remove(0);
                
                modifyBaseVector();
                
                p.initParticle(mInitVector, 0, 0);
                // Particles move at a fifth of the stream speed, e.g. 0.8 for a slow RIGHT stream
                // and -1.6 for a fast DOWN one.
                p.setSpeed(0.2f * mSpeedX, 0.2f * mSpeedY);
                
                mVisibleParticles.add(p);
                
                mTimeUntilNextParticle = TIMSPAN_BETWEEN_PARTICLES;
            }
            super.onUpdate(timestamp);      
        }
        
        private void modifyBaseVector() {
            // Copies the base first so the Gaussian offset never builds up across particles.
            mInitVector.set(mBaseVector);  
            
            // Normal spread with standard deviation 30, applied across the flow: x for vertical
            // streams, y for horizontal ones.
            double randModPrecise = sRand.nextGaussian() * 30;
            
            switch (mAirstreamType) {
               case DOWN:
               case UP:
                  mInitVector.x += randModPrecise;
                  break;
               
               case LEFT:
               case RIGHT:
                  mInitVector.y += randModPrecise;
                  break;
            }
         }
    }
}
