// Stand-in for the jPCT-AE 3D engine (not served by any registry): reads an object's triangles.
package com.threed.jpct;

public class PolygonManager {
    private final Mesh mesh;

    PolygonManager(Mesh mesh) { this.mesh = mesh; }

    /** Unit face normal of the triangle (objects are never rotated in the stand-in). */
    public SimpleVector getTransformedNormal(int polyId) { return mesh.faceNormal(polyId); }
}
