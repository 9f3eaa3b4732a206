// Stand-in for the jPCT-AE 3D engine (not served by any registry): coarse shapes centered at the origin.
package com.threed.jpct;

public class Primitives {
    /** A box reaching scale along x and z and scale * scaleHeight along y. */
    public static Object3D getBox(float scale, float scaleHeight) {
        SimpleVector[] c = new SimpleVector[8];
        for (int i = 0; i < 8; i++) {
            c[i] = new SimpleVector((i & 1) == 0 ? -scale : scale, ((i & 2) == 0 ? -scale : scale) * scaleHeight, (i & 4) == 0 ? -scale : scale);
        }
        int[][] faces = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};
        Object3D o = new Object3D(12);
        for (int[] f : faces) quad(o, c[f[0]], c[f[1]], c[f[2]], c[f[3]]);
        return o;
    }

    /** A coarse sphere: the octahedron of that radius. */
    public static Object3D getSphere(float radius) {
        SimpleVector[] p = {new SimpleVector(radius, 0, 0), new SimpleVector(0, radius, 0),
                new SimpleVector(-radius, 0, 0), new SimpleVector(0, -radius, 0)};
        SimpleVector top = new SimpleVector(0, 0, -radius), bottom = new SimpleVector(0, 0, radius);
        Object3D o = new Object3D(8);
        for (int i = 0; i < 4; i++) {
            o.addTriangle(top, p[i], p[(i + 1) % 4]);
            o.addTriangle(bottom, p[(i + 1) % 4], p[i]);
        }
        return o;
    }

    /** quads x quads squares of side scale in the z = 0 plane. */
    public static Object3D getPlane(int quads, float scale) {
        Object3D o = new Object3D(2 * quads * quads);
        float h = quads * scale / 2;
        for (int i = 0; i < quads; i++) {
            for (int j = 0; j < quads; j++) {
                float x = i * scale - h, y = j * scale - h;
                quad(o, new SimpleVector(x, y, 0), new SimpleVector(x + scale, y, 0),
                        new SimpleVector(x + scale, y + scale, 0), new SimpleVector(x, y + scale, 0));
            }
        }
        return o;
    }

    private static void quad(Object3D o, SimpleVector a, SimpleVector b, SimpleVector c, SimpleVector d) {
        o.addTriangle(a, b, c);
        o.addTriangle(a, c, d);
    }
}
