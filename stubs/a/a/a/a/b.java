// Bridge for GfxZone's obfuscated triangulation names: a polygon point, handed on to poly2tri.
package a.a.a.a;

import org.poly2tri.geometry.polygon.PolygonPoint;

public class b extends PolygonPoint {
    public b(double x, double y) { super(x, y); }
}
