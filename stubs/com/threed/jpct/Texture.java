// Stand-in for jPCT-AE's Texture (not the real engine): an image, its width and height. Nothing is
// uploaded to a GPU.
package com.threed.jpct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Texture {
    private static boolean sMipmapping;
    private static boolean s4bpp;

    private final int mWidth;
    private final int mHeight;
    /** The pixels a renderer would upload. */
    private final Bitmap mImage;

    /** Decodes the image; one that does not decode gives a 0x0 texture. */
    public Texture(InputStream is) {
        this(BitmapFactory.decodeStream(is));
    }

    /** The alpha flag only matters to a renderer. */
    public Texture(InputStream is, boolean useAlpha) {
        this(is);
    }

    public Texture(Bitmap image) {
        mWidth = image == null ? 0 : image.getWidth();
        mHeight = image == null ? 0 : image.getHeight();
        mImage = image;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public static void defaultToMipmapping(boolean mipmap) {
        sMipmapping = mipmap;
    }

    public static void defaultTo4bpp(boolean use4bpp) {
        s4bpp = use4bpp;
    }
}
