// Stand-in for the jPCT-AE 3D engine (not served by any registry): global settings, read by nothing.
package com.threed.jpct;

public class Config {
    public static float farPlane = 1000;
    public static int maxParentObjects = 1;
    public static boolean unloadImmediately = false;
}
