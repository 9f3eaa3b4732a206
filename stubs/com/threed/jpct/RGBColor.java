// Stand-in for the jPCT-AE 3D engine (not served by any registry): a color of 0-255 channels.
package com.threed.jpct;

public class RGBColor {
    public static final RGBColor BLUE = new RGBColor(0, 0, 255);

    final int red, green, blue;

    public RGBColor(int red, int green, int blue) { this.red = red; this.green = green; this.blue = blue; }
}
