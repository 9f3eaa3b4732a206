// Stand-in for the jPCT-AE 3D engine (not served by any registry): screen-to-world rays.
package com.threed.jpct;

public class Interact2D {
    /**
     * World-space direction (not normalized) of the ray from the camera through pixel (x, y):
     * x grows right along the camera's right vector (direction x up), y grows down (along -up),
     * and the view plane at distance 1 is fov wide, with square pixels.
     */
    public static SimpleVector reproject2D3DWS(Camera cam, FrameBuffer fb, int x, int y) {
        float scale = cam.fov / fb.getWidth();
        float sx = (x - fb.getWidth() / 2f) * scale, sy = (y - fb.getHeight() / 2f) * scale;
        SimpleVector d = cam.direction, u = cam.up, r = cam.right();
        return new SimpleVector(d.x + r.x * sx - u.x * sy, d.y + r.y * sx - u.y * sy, d.z + r.z * sx - u.z * sy);
    }
}
