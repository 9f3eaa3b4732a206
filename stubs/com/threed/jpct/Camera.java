// Stand-in for the jPCT-AE 3D engine (not served by any registry): keeps the camera's state.
package com.threed.jpct;

/**
 * jPCT's default camera sits at the origin looking along +z with up being -y. Its right
 * vector (its own x axis, screen x growing right) is direction x up.
 */
public class Camera {
    SimpleVector position = new SimpleVector(), direction = new SimpleVector(0, 0, 1), up = new SimpleVector(0, -1, 0);
    float fov = 1.25f;

    public SimpleVector getPosition() { return new SimpleVector(position); }

    public SimpleVector getDirection() { return new SimpleVector(direction); }

    public SimpleVector getUpVector() { return new SimpleVector(up); }

    public void setPosition(SimpleVector p) { position = new SimpleVector(p); }

    public void setOrientation(SimpleVector dir, SimpleVector up) {
        direction = new SimpleVector(dir);
        this.up = new SimpleVector(up);
    }

    /** Width of the view plane at distance 1 is fov. */
    public void setFOV(float fov) { this.fov = fov; }

    /** Turns direction and up by rad about the right vector; a positive rad turns direction toward up. */
    public void rotateCameraX(float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        SimpleVector d = direction, u = up;
        direction = new SimpleVector(d.x * c + u.x * s, d.y * c + u.y * s, d.z * c + u.z * s);
        up = new SimpleVector(u.x * c - d.x * s, u.y * c - d.y * s, u.z * c - d.z * s);
    }

    SimpleVector right() { return Object3D.cross(direction, up); }
}
