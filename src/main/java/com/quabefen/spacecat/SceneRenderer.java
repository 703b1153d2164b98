/*
 * Draws the current controller's jPCT World on the GL thread and mediates between that thread and
 * the app thread. A lock on the renderer guards the World reference, the controller and the lazily
 * made FrameBuffer, and a nested lock on the World itself is shared with texture unload and
 * replace so those changes never overlap a render. Events that change the surface, controller or
 * resume state drop the buffer; the next frame rebuilds it at the view's size and sets a notify
 * flag that tells the controller to start updating. Screenshots are requested by a flag and taken
 * on the next drawn frame.
 */
package com.quabefen.spacecat;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.RGBColor;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//TODO class has state which is used both by render thread and app thread (World)!!!

public class SceneRenderer implements GLSurfaceView.Renderer {

    private World mWorld;
    private View mGlView;
    private FrameBuffer buffer;
    /**
     * Clear colour, black, used before each frame and when the controller is removed.
     */
    RGBColor back = new RGBColor(0, 0, 0);
    private SceneController<? extends Scene, ? extends InputController> mSceneController;
    /**
     * Set when the buffer or controller changes; the next drawn frame clears it and calls the
     * controller's onDrawFrame once.
     */
    private boolean mNotify;
    /**
     * Set by saveScreenshot() from any thread and read on the GL thread, which holds the context
     * glReadPixels needs.
     */
    private boolean screenshot = false;

    public SceneRenderer(View glView, boolean highQuality) {

        mGlView = glView;

        // These write jPCT's static Config and texture defaults, so they apply process-wide; low
        // quality switches defaultTo4bpp on.
        Config.maxPolysVisible = 2000;
        Config.farPlane = 1500;
        Config.glTransparencyMul = .1f;
        Config.glTransparencyOffset = .1f;
        Config.useVBO = true;
        Config.collideOffset = 150;
        Config.collideSectorOffset = 5;
        Config.maxTextures = 100;
        Config.unloadImmediately = true;

        Texture.defaultToMipmapping(true);
        Texture.defaultTo4bpp(!highQuality);

        mNotify = false;
    }

    public void setSceneController(SceneController<? extends Scene, ? extends InputController> sceneController) {

        synchronized (this) {

            mSceneController = sceneController;

            mGlView.setOnTouchListener(sceneController);

            mWorld = sceneController.getWorld();
            Log.i("SceneRenderer", "setting world");
            System.gc();

            // Passes this renderer so the scene can apply its own engine settings.
            sceneController.updateEngineConfig(this);

            mNotify = true;

            // Dropping the buffer makes onDrawFrame build a fresh one for the new world.
            if (buffer != null) {
                buffer.dispose();
                buffer.freeMemory();
                buffer = null;
                MemoryHelper.compact();
            }
        }

    }

    public void removeController() {

        synchronized (this) {

            if (mSceneController != null) {
                // The old controller stops its timer and queues its unload on the UI thread before
                // the world reference is dropped here.
                mSceneController.back();
            }
            mSceneController = null;
            mGlView.setOnTouchListener(null);
            mWorld = null;
            Log.i("SceneRenderer", "world is null now");

            if (buffer != null) {
                buffer.clear(back);
            }
        }

    }

    public void onDrawFrame(GL10 gl) {

        synchronized (this) {
            // With no world nothing is drawn, which is the state between removeController and the
            // next setSceneController.
            if (mWorld != null) {

                if (buffer == null) {
                    // Sized from the view at draw time, so after a surface change the new buffer
                    // matches the current width and height.
                    buffer = new FrameBuffer(gl, mGlView.getWidth(), mGlView.getHeight());
                    mNotify = true;
                }

                buffer.clear(back);

                // Held while rendering so unloadTexture and replaceTexture, which lock the same
                // World, wait for the frame to finish.
                synchronized (mWorld) {
                    mWorld.renderScene(buffer);
                    mWorld.draw(buffer);
                }

                buffer.display();

                if (mNotify) {
                    mNotify = false;
                    // Only the first frame after each notify starts the controller's timer; later
                    // frames skip this.
                    mSceneController.onDrawFrame();
                }
                if (screenshot) {
                    saveScreenshot(gl);
                    screenshot = false;
                }
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {

        synchronized (this) {
            if (buffer != null) {
                buffer.dispose();
                buffer.freeMemory();
                buffer = null;
            }
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        synchronized (this) {
            if (buffer != null) {
                buffer.dispose();
                buffer.freeMemory();
                buffer = null;
            }
        }
    }

    public SceneController getController() {
        return mSceneController;
    }

    public void unloadTexture(Texture texture) {

        if (buffer != null) {
            // Read once into a local so the null check and the lock apply to the same World even
            // if another thread clears the field.
            World world = mWorld;
            if (world != null) {
                synchronized (world) {
                    TextureManager.getInstance()
                                    .unloadTexture(buffer, texture);
                }
            }
            else {
                TextureManager.getInstance()
                                .unloadTexture(buffer, texture);
            }
        }
    }

    public void onResume() {
        synchronized (this) {

            mNotify = true;

            if (buffer != null) {
                buffer.dispose();
                buffer.freeMemory();
                buffer = null;
            }
        }
    }

    protected void saveScreenshot(GL10 gl) {
        // Runs on the GL thread from onDrawFrame, right after the frame is displayed.
        Bitmap bitmap = savePixels(0, 0, mGlView.getWidth(), mGlView.getHeight(), gl);

        File folderDir = new File(Environment.getExternalStorageDirectory() + "/spacecat");
        folderDir
                        .mkdirs();

        OutputStream fout = null;
        try {

            int i = 0;
            File file;

            // Picks the first free name: with screenshot0.jpg and screenshot1.jpg present, the
            // loop ends on screenshot2.jpg with i at 3.
            do {
                file = new File(folderDir, "screenshot" +
                                i +
                                ".jpg");
                i++;
            }
            while (file.exists());

            fout = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();
            fout.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes again when the try body failed before its own close; errors from closing are
            // ignored.
            try {
                if (fout != null) fout.close();
            }
            catch (Exception e) {
            }
        }
    }

    protected Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
        int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ((Buffer) ib).position(0);
        // GL returns rows starting from the bottom of the surface, which is why the loop below
        // flips them.
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        // swap red and blue channels and flip the image vertically
        for (int i = 0, k = 0; i < h; i++, k++) {
            for (int j = 0; j < w; j++) {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                // Swaps bits 0-7 with bits 16-23 and keeps the rest: 0xFF0000FF becomes
                // 0xFFFF0000.
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // Row i lands in row h - i - 1; k always equals i.
                bt[(h - k - 1) * w + j] = pix1;
            }
        }
        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);

    }

    public void saveScreenshot() {
        screenshot = true;
    }

    /**
     * Does nothing without a buffer. As in unloadTexture, the local copy keeps the null check and
     * the lock on the same World.
     */
    public void replaceTexture(String textureName, Texture texture) {
        if (buffer != null) {
            World world = mWorld;
            if (world != null) {

                synchronized (world) {
                    replaceTexttureSynch(textureName, texture);
                }
            }
            else {
                replaceTexttureSynch(textureName, texture);
            }
        }
    }

    /**
     * Any RuntimeException while fetching, unloading or replacing the old texture falls back to
     * adding the new one under the name; an error from that is ignored.
     */
    private void replaceTexttureSynch(String textureName, Texture newTexture) {
        /* Unload old texture */
        TextureManager tm = TextureManager.getInstance();

        try {
            Texture oldTexture = tm.getTexture(textureName);
            tm.unloadTexture(buffer, oldTexture);
            tm.replaceTexture(textureName, newTexture);
        }
        catch (RuntimeException e) {
            try {
                TextureManager.getInstance()
                                .addTexture(textureName, newTexture);
            }
            catch (Exception iex) {
            }
        }
    }

    /**
     * Does nothing until a frame has created a buffer.
     */
    public void preWarm() {
        if (buffer != null) {
            TextureManager.getInstance()
                            .preWarm(buffer);
        }

    }

    public void onDestroy() {
        if (buffer != null) {
            buffer.dispose();
            buffer.freeMemory();
            buffer = null;
        }
    }
}
