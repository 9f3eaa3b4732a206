// Stand-in for the jPCT-AE 3D engine (not served by any registry): an object's triangles.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Vertices with equal coordinates are shared by the triangles that use them. */
public class Mesh {
    final List<SimpleVector> vertices = new ArrayList<SimpleVector>();
    final List<SimpleVector> normals = new ArrayList<SimpleVector>();
    final List<int[]> triangles = new ArrayList<int[]>();
    private final Map<String, Integer> index = new HashMap<String, Integer>();
    private GenericVertexController controller;

    int add(SimpleVector a, SimpleVector b, SimpleVector c) {
        triangles.add(new int[] {vertex(a), vertex(b), vertex(c)});
        return triangles.size() - 1;
    }

    private int vertex(SimpleVector v) {
        String key = (v.x + 0f) + "," + (v.y + 0f) + "," + (v.z + 0f); // + 0f folds -0 into 0
        Integer i = index.get(key);
        if (i == null) {
            i = vertices.size();
            index.put(key, i);
            vertices.add(new SimpleVector(v));
            normals.add(new SimpleVector());
        }
        return i;
    }

    SimpleVector corner(int poly, int k) { return vertices.get(triangles.get(poly)[k]); }

    /** Unit face normal (b - a) x (c - a) of triangle poly. */
    SimpleVector faceNormal(int poly) {
        SimpleVector a = corner(poly, 0), b = corner(poly, 1), c = corner(poly, 2);
        return Object3D.cross(new SimpleVector(b.x - a.x, b.y - a.y, b.z - a.z),
                new SimpleVector(c.x - a.x, c.y - a.y, c.z - a.z)).normalize();
    }

    public void setVertexController(GenericVertexController controller, boolean modify) {
        this.controller = controller;
    }

    /** Runs the controller's apply() and keeps the normals it wrote. */
    public void applyVertexController() {
        if (controller == null) return;
        SimpleVector[] dest = new SimpleVector[normals.size()];
        for (int i = 0; i < dest.length; i++) dest[i] = new SimpleVector(normals.get(i));
        controller.mesh = this;
        controller.normals = dest;
        controller.apply();
        for (int i = 0; i < dest.length; i++) normals.set(i, new SimpleVector(dest[i]));
    }
}
