// Bridge for GfxZone's obfuscated triangulation names: triangulates with poly2tri.
package a.a;

public class a_2 {
    public static void a(a.a.a.a.a_2 polygon) { org.poly2tri.Poly2Tri.triangulate(polygon.polygon); }
}
