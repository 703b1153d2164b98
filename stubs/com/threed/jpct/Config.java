// Stand-in for jPCT-AE's Config (not the real engine): the engine settings the game sets, kept
// as state; nothing here reads them.
package com.threed.jpct;

public class Config {
    public static int maxPolysVisible;
    public static float farPlane;
    public static float glTransparencyMul;
    public static float glTransparencyOffset;
    public static boolean useVBO;
    public static float collideOffset;
    public static float collideSectorOffset;
    public static int maxTextures;
    public static boolean unloadImmediately;
    public static float defaultCameraFOV;
}
