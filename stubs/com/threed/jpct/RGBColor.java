// Stand-in for jPCT-AE's RGBColor (not the real engine): a colour of red, green and blue (0..255).
package com.threed.jpct;

public class RGBColor {
    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    public RGBColor(int red, int green, int blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }
}
