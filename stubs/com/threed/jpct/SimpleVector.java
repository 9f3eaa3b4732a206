// Stand-in for the jPCT-AE 3D engine (not served by any registry): a plain 3D vector.
package com.threed.jpct;

public class SimpleVector {
    public float x, y, z;

    public SimpleVector() {}

    public SimpleVector(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public SimpleVector(double x, double y, double z) { this((float) x, (float) y, (float) z); }

    public SimpleVector(SimpleVector v) { this(v.x, v.y, v.z); }

    public void set(SimpleVector v) { x = v.x; y = v.y; z = v.z; }

    /** Turns this vector in place by rad about the z axis (x toward y). */
    public void rotateZ(float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), nx = x * c - y * s;
        y = x * s + y * c;
        x = nx;
    }

    /** A new vector of length 1 with this direction (a copy if this one has length 0). */
    public SimpleVector normalize() {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return l == 0 ? new SimpleVector(this) : new SimpleVector(x / l, y / l, z / l);
    }

    public String toString() { return "(" + x + "," + y + "," + z + ")"; }
}
