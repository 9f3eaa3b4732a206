// Stand-in for the jPCT-AE 3D engine (not served by any registry): keeps state, draws nothing.
package com.threed.jpct;

public class Object3D {
    public static final int COLLISION_CHECK_OTHERS = 1;
    public static final float RAY_MISSES_BOX = 1e12f;

    final Mesh mesh = new Mesh();
    final SimpleVector translation = new SimpleVector();
    SimpleVector origin = new SimpleVector();
    String name, texture;
    Object userObject;
    int transparency = -1, collisionMode;
    boolean wasTarget;

    public Object3D(int maxTriangles) {}

    /** Returns the new triangle's id. */
    public int addTriangle(SimpleVector a, SimpleVector b, SimpleVector c) { return mesh.add(a, b, c); }

    /** A new object holding the triangles of both. */
    public static Object3D mergeObjects(Object3D a, Object3D b) {
        Object3D m = new Object3D(a.mesh.triangles.size() + b.mesh.triangles.size());
        for (Object3D o : new Object3D[] {a, b}) {
            for (int p = 0; p < o.mesh.triangles.size(); p++) {
                m.addTriangle(o.mesh.corner(p, 0), o.mesh.corner(p, 1), o.mesh.corner(p, 2));
            }
        }
        return m;
    }

    public void translate(float x, float y, float z) { translation.x += x; translation.y += y; translation.z += z; }

    public void setOrigin(SimpleVector o) { origin = new SimpleVector(o); }

    public void setName(String name) { this.name = name; }

    public void setTexture(String name) { texture = name; }

    public void setUserObject(Object o) { userObject = o; }

    public Object getUserObject() { return userObject; }

    public void setTransparency(int t) { transparency = t; }

    public void setCollisionMode(int mode) { collisionMode = mode; }

    /** True if the last World.calcMinDistanceAndObject3D over this object's world picked it. */
    public boolean wasTargetOfLastCollision() { return wasTarget; }

    /** Each vertex normal becomes the normalized sum of the face normals of its triangles. */
    public void calcNormals() {
        for (int i = 0; i < mesh.normals.size(); i++) mesh.normals.set(i, new SimpleVector());
        for (int p = 0; p < mesh.triangles.size(); p++) {
            SimpleVector f = mesh.faceNormal(p);
            for (int v : mesh.triangles.get(p)) {
                SimpleVector n = mesh.normals.get(v);
                n.x += f.x; n.y += f.y; n.z += f.z;
            }
        }
        for (int i = 0; i < mesh.normals.size(); i++) mesh.normals.set(i, mesh.normals.get(i).normalize());
    }

    public PolygonManager getPolygonManager() { return new PolygonManager(mesh); }

    public Mesh getMesh() { return mesh; }

    /**
     * Distance along the ray (in units of dir's length unless normalized) to the object's
     * axis-aligned box moved by translation + origin; 0 from inside; RAY_MISSES_BOX if missed.
     */
    public float rayIntersectsAABB(SimpleVector from, SimpleVector dir, boolean normalized) {
        if (mesh.vertices.isEmpty()) return RAY_MISSES_BOX;
        float[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] shift = {translation.x + origin.x, translation.y + origin.y, translation.z + origin.z};
        for (SimpleVector v : mesh.vertices) {
            float[] p = {v.x, v.y, v.z};
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], p[k] + shift[k]);
                hi[k] = Math.max(hi[k], p[k] + shift[k]);
            }
        }
        float near = 0, far = Float.MAX_VALUE;
        for (int k = 0; k < 3; k++) {
            if (d[k] == 0) {
                if (o[k] < lo[k] || o[k] > hi[k]) return RAY_MISSES_BOX;
            } else {
                float t1 = (lo[k] - o[k]) / d[k], t2 = (hi[k] - o[k]) / d[k];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
        }
        if (near > far) return RAY_MISSES_BOX;
        return normalized ? near : near * (float) Math.sqrt(dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
    }

    // The stand-in neither transforms nor uploads anything: these keep no state.
    public void rotateX(float rad) {}

    public void rotateZ(float rad) {}

    public void invert() {}

    public void build() {}

    public void strip() {}

    public void compile() {}

    public void forceGeometryIndices(boolean force) {}

    public void setCollisionOptimization(boolean optimize) {}

    static SimpleVector cross(SimpleVector a, SimpleVector b) {
        return new SimpleVector(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
