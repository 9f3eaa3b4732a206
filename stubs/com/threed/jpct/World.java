// Stand-in for the jPCT-AE 3D engine (not served by any registry): keeps the scene, draws nothing.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class World {
    final List<Object3D> objects = new ArrayList<Object3D>();
    final Camera camera = new Camera();
    final int[] ambient = {0, 0, 0};

    public void addObject(Object3D o) { objects.add(o); }

    public void removeObject(Object3D o) {
        objects.remove(o);
        o.wasTarget = false;
    }

    public Camera getCamera() { return camera; }

    public void setAmbientLight(int r, int g, int b) { ambient[0] = r; ambient[1] = g; ambient[2] = b; }

    /**
     * Empty, like renderScene and draw below; jPCT-AE compiles, renders and draws the scene.
     */
    public void compileAllObjects() {}

    public void renderScene(FrameBuffer fb) {}

    public void draw(FrameBuffer fb) {}

    /**
     * Of the objects in COLLISION_CHECK_OTHERS mode, the one whose box the ray meets nearest,
     * within max: returns {Float distance, that Object3D}, or {RAY_MISSES_BOX, null}. It alone
     * becomes the target of the last collision.
     */
    public Object[] calcMinDistanceAndObject3D(SimpleVector from, SimpleVector dir, float max) {
        Object3D best = null;
        float bestDist = Object3D.RAY_MISSES_BOX;
        for (Object3D o : objects) {
            o.wasTarget = false;
            if ((o.collisionMode & Object3D.COLLISION_CHECK_OTHERS) == 0) continue;
            // Box distance only; jPCT-AE also tests the object's polygons.
            float d = o.rayIntersectsAABB(from, dir, false);
            if (d <= max && d < bestDist) { best = o; bestDist = d; }
        }
        if (best != null) best.wasTarget = true;
        return new Object[] {bestDist, best};
    }
}
