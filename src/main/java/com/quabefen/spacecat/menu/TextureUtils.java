/*
 * Renders menu labels and backgrounds into Android bitmaps and wraps each bitmap as a jPCT
 * Texture. The label methods paint a background drawable first, then draw text in the custom
 * typeface from SpaceCat on top. That background is loaded on first use and cached in a static
 * field, so later calls reuse it with the bounds set at that time. Wide 256x64 labels place text
 * at the left, with an optional second text or icon at the right; the 128x64 variant centers white
 * text. The shorter overloads pass null for moreText and true for enabled.
 */
package com.quabefen.spacecat.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quabefen.spacecat.R;
import com.quabefen.spacecat.SpaceCat;
import com.threed.jpct.Texture;

public class TextureUtils {
    /**
     * Cached long menu background shared by createFromText and createFromTextAndDrawable. Both set
     * the same 256x64 bounds, so either one may load it first.
     */
    private static Drawable sBackground;
    private static Drawable sBlackBackground;

    public static Texture createFromText(Resources res, String text, boolean enabled) {
        return createFromText(res, text, null, enabled);
    }

    public static Texture createFromText(Resources res, String text) {
        return createFromText(res, text, null, true);
    }

    public static Texture createFromText(Resources res, String text, String moreText) {
        return createFromText(res, text, moreText, true);
    }

    public static Texture createBlackMenuFromText(Resources res, String text) {
        // ARGB_4444 halves the memory of ARGB_8888 at the cost of colour precision.
        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_4444);

        if (sBlackBackground == null) {
            sBlackBackground = res.getDrawable(R.drawable.menu_item_short);
            sBlackBackground.setBounds(0, 0, 128, 64);
        }

        Canvas canvas = new Canvas(bitmap);
        sBlackBackground.draw(canvas);

        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setTextSize(34);
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTypeface(SpaceCat.getCustomTypeface(res));

        // The y argument of drawText is the text baseline, so y=32 on a 64-pixel bitmap puts the
        // glyphs mostly in the upper half. CENTER alignment at x=64 centers the text horizontally.
        canvas.drawText(text, 64, 32, paint);

        return new Texture(bitmap);
    }

    static Texture createFromText(Resources res, String text, String moreText, boolean enabled) {
        Bitmap bitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);

        if (sBackground == null) {
            sBackground = res.getDrawable(R.drawable.menu_item_long);
            sBackground.setBounds(0, 0, 256, 64);
        }

        Canvas canvas = new Canvas(bitmap);
        sBackground.draw(canvas);

        Paint paint = new Paint();
        if (enabled) {
            paint.setColor(0xff000000);
        } else {
            // Disabled labels draw in light grey instead of black.
            paint.setColor(Color.argb(255, 200, 200, 200));
        }

        paint.setTextSize(22);
        paint.setTextAlign(Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(SpaceCat.getCustomTypeface(res));

        // A baseline of 42 leaves room below for descenders, and x=4 gives a 4-pixel left margin.
        canvas.drawText(text, 4, 42, paint);

        if (moreText != null) {
            paint.setTextAlign(Align.RIGHT);
            // RIGHT alignment ends moreText at x=252, a 4-pixel margin that mirrors the left one.
            canvas.drawText(moreText, 252, 42, paint);
        }

        return new Texture(bitmap);
    }

    public static Texture createWorldTexture(Context context, int backgoundResId) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // This drawable is not cached; each call loads it again and stretches it to 256x256.
        Drawable d = context.getResources().getDrawable(backgoundResId);
        d.setBounds(0, 0, 256, 256);
        d.draw(canvas);

        return new Texture(bitmap);
    }

    public static Texture createFromTextAndDrawable(Resources res, String text,
            Drawable drawable, boolean enabled) {
        Bitmap bitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);

        if (sBackground == null) {
            sBackground = res.getDrawable(R.drawable.menu_item_long);
            sBackground.setBounds(0, 0, 256, 64);
        }

        Canvas canvas = new Canvas(bitmap);
        sBackground.draw(canvas);

        Paint paint = new Paint();
        if (enabled) {
            paint.setColor(0xff000000);
        } else {
            paint.setColor(Color.argb(255, 200, 200, 200));
        }
        paint.setTextSize(22);
        paint.setTextAlign(Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTypeface(SpaceCat.getCustomTypeface(res));

        canvas.drawText(text, 4, 42, paint);

        // The cast throws ClassCastException for any other Drawable type. The bounds give a 54x54
        // square inset 5 px from the top and bottom and 12 px from the right edge. These bounds
        // also change the caller's drawable.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        bd.setBounds(190, 5, 244, 59);
        bd.draw(canvas);

        return new Texture(bitmap);
    }
}
