// Stand-in for the jPCT-AE 3D engine (not served by any registry): a light's state, lights nothing.
package com.threed.jpct;

public class Light {
    final float[] intensity = {0, 0, 0};
    SimpleVector position = new SimpleVector();

    /**
     * The world is ignored here, unlike jPCT, where this constructor adds the light to the given
     * world.
     */
    public Light(World world) {}

    public void setIntensity(float r, float g, float b) { intensity[0] = r; intensity[1] = g; intensity[2] = b; }

    public void setPosition(SimpleVector p) { position = new SimpleVector(p); }
}
