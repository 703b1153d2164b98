// Stand-in for jPCT-AE's FrameBuffer (not the real engine): keeps its size; clearing,
// displaying and freeing do nothing, as nothing is drawn.
package com.threed.jpct;

import javax.microedition.khronos.opengles.GL10;

public class FrameBuffer {
    private final int mWidth;
    private final int mHeight;

    public FrameBuffer(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void clear(RGBColor color) {
    }

    public void display() {
    }

    public void dispose() {
    }

    public void freeMemory() {
    }
}
