// Bridge for GfxZone's obfuscated triangulation names: a triangle corner from poly2tri.
package a.a.c;

import org.poly2tri.triangulation.TriangulationPoint;

public class g {
    private final TriangulationPoint point;

    public g(TriangulationPoint point) { this.point = point; }

    /** x */
    public double c() { return point.getX(); }

    /** y */
    public double d() { return point.getY(); }
}
