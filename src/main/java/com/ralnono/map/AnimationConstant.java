/*
 * Holds shared animation settings: two fixed int durations and one mutable float.
 */
package com.ralnono.map;

public class AnimationConstant{

    public static final int DEFAULT_ANIMATION_DURATION = 2000;
    public static final int DEFAULT_SLIDE_ANIMATION_DURATION = 600;
    public static float ANIMATION_REDUX = 2;
}
