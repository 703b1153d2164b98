package com.quabefen.spacecat.game;

import com.threed.jpct.Camera;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

/**
 * Keeps the camera on the cat. The camera looks at the level from the +z side, so y grows
 * downwards on the screen and x grows to the left of it: the cat's steering moves it to the right
 * on the screen when the right button is held. Its distance eases toward the zoom the input asks
 * for (200, ZOOM_POS_MEDIUM or 400).
 */
public class SpaceCatCameraController {
    public static final float ZOOM_POS_MEDIUM = 300.0f;

    /**
     * Share of the remaining distance the camera covers in each update.
     */
    private static final float FOLLOW_FACTOR = 0.2f;
    private static final float ZOOM_FACTOR = 0.1f;

    private Camera mCamera;
    private float mZoom = ZOOM_POS_MEDIUM;
    private SimpleVector mCatPosition = new SimpleVector();
    private SimpleVector mTarget = new SimpleVector();
    private boolean mPlaced = false;

    public SpaceCatCameraController(World world) {
        mCamera = world.getCamera();
    }

    public void updateCamera(SpaceCat cat, GameInputController inputController) {
        cat.getTranslation(mCatPosition);
        if (!mPlaced) {
            // The first update puts the camera at once where it belongs.
            mTarget.set(mCatPosition);
            mZoom = inputController.getTargetZoom();
            mPlaced = true;
        } else {
            mTarget.x += (mCatPosition.x - mTarget.x) * FOLLOW_FACTOR;
            mTarget.y += (mCatPosition.y - mTarget.y) * FOLLOW_FACTOR;
            mTarget.z += (mCatPosition.z - mTarget.z) * FOLLOW_FACTOR;
            mZoom += (inputController.getTargetZoom() - mZoom) * ZOOM_FACTOR;
        }
        mCamera.setPosition(mTarget.x, mTarget.y, mTarget.z + mZoom);
        mCamera.lookAt(mTarget);
    }
}
