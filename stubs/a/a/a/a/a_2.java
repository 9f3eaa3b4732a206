// Bridge for GfxZone's obfuscated triangulation names: a polygon, handed on to poly2tri.
package a.a.a.a;

import java.util.ArrayList;
import java.util.List;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

public class a_2 {
    /** The poly2tri polygon, triangulated by a.a.a_2.a. */
    public final Polygon polygon;

    public a_2(List<b> points) { polygon = new Polygon(new ArrayList<PolygonPoint>(points)); }

    /** The triangles found by the last triangulation. */
    public List<a.a.c.a.a_2> f() {
        List<a.a.c.a.a_2> out = new ArrayList<a.a.c.a.a_2>();
        for (DelaunayTriangle t : polygon.getTriangles()) out.add(new a.a.c.a.a_2(t));
        return out;
    }
}
