// Stand-in for the jPCT-AE 3D engine (not served by any registry): a texture's size, no pixels.
package com.threed.jpct;

import android.graphics.Bitmap;

public class Texture {
    static boolean mipmapping, fourBpp;

    final int width, height;
    RGBColor color;
    boolean compressed;

    public Texture(int width, int height, RGBColor color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    /**
     * Keeps only the bitmap's size and ignores useAlpha; jPCT-AE loads the bitmap's pixels.
     */
    public Texture(Bitmap bitmap, boolean useAlpha) { this(bitmap.getWidth(), bitmap.getHeight(), null); }

    public void compress() { compressed = true; }

    public static void defaultToMipmapping(boolean on) { mipmapping = on; }

    public static void defaultTo4bpp(boolean on) { fourBpp = on; }
}
