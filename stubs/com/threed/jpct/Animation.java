// Stand-in for jPCT-AE's Animation (not the real engine): keyframe meshes, named sub-sequences,
// and the clamping mode used to pick a keyframe; the interpolation method is kept as state.
package com.threed.jpct;

import java.io.Serializable;
import java.util.ArrayList;

public class Animation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Mesh> mKeyFrames;
    private final ArrayList<String> mSequenceNames = new ArrayList<String>();
    private int mClampingMode;
    private int mInterpolationMethod;

    public Animation(int keyFrameCount) {
        mKeyFrames = new ArrayList<Mesh>(keyFrameCount);
    }

    public void createSubSequence(String name) {
        mSequenceNames.add(name);
    }

    public void addKeyFrame(Mesh mesh) {
        mKeyFrames.add(mesh);
    }

    /** 1 clamps indexes to 0..1; other modes wrap them around. */
    public void setClampingMode(int mode) {
        mClampingMode = mode;
    }

    public void setInterpolationMethod(int method) {
        mInterpolationMethod = method;
    }

    /** The keyframe nearest to index (0 the first, 1 the last), or null without keyframes. */
    Mesh getKeyFrame(float index) {
        if (mKeyFrames.isEmpty()) {
            return null;
        }
        index = mClampingMode == 1 ? Math.max(0, Math.min(1, index)) : index - (float) Math.floor(index);
        return mKeyFrames.get(Math.round(index * (mKeyFrames.size() - 1)));
    }
}
