// Stand-in for the jPCT-AE 3D engine (not served by any registry): a screen size, draws nothing.
package com.threed.jpct;

public class FrameBuffer {
    private final int width, height;
    RGBColor background;
    boolean disposed;

    public FrameBuffer(int width, int height) { this.width = width; this.height = height; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void clear(RGBColor color) { background = color; }

    public void display() {}

    public void dispose() { disposed = true; }
}
