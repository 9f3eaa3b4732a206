// Stand-in for the jPCT-AE 3D engine (not served by any registry): edits a mesh's normals.
package com.threed.jpct;

import java.util.Arrays;

public abstract class GenericVertexController {
    Mesh mesh;
    SimpleVector[] normals;

    /** Called by Mesh.applyVertexController(). */
    public abstract void apply();

    /** Copies of the mesh's vertices. */
    public SimpleVector[] getSourceMesh() {
        SimpleVector[] out = new SimpleVector[mesh.vertices.size()];
        for (int i = 0; i < out.length; i++) out[i] = new SimpleVector(mesh.vertices.get(i));
        return out;
    }

    /** The vertex normals, one per source vertex; what is left here goes back into the mesh. */
    public SimpleVector[] getDestinationNormals() { return normals; }

    /** Ids of the first (at most max) triangles that use the vertex. */
    public int[] getPolygonIDs(int vertex, int max) {
        int[] ids = new int[max];
        int n = 0;
        for (int p = 0; p < mesh.triangles.size() && n < max; p++) {
            for (int v : mesh.triangles.get(p)) {
                if (v == vertex) { ids[n++] = p; break; }
            }
        }
        return Arrays.copyOf(ids, n);
    }
}
