// Bridge for GfxZone's obfuscated triangulation names: a triangle from poly2tri.
package a.a.c.a;

import a.a.c.g;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

public class a_2 {
    /** The three corners, in poly2tri's order. */
    public final g[] e = new g[3];

    public a_2(DelaunayTriangle t) {
        for (int i = 0; i < 3; i++) e[i] = new g(t.points[i]);
    }
}
