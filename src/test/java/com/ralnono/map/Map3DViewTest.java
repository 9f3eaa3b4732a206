/*
 * Runs the example activity in 3D mode and checks the scene the view builds by reading private
 * fields of the 3D objects through reflection. The single test takes one view through its whole
 * life. It draws frames until a tile object appears, then checks the background box, light, tile
 * plane, extruded zones and camera. Next it picks a zone with a tap at the screen centre, zooms
 * and rotates, adds and frees a tile by hand, resizes the surface, and finally pauses and resumes
 * the activity. The helpers field, with, bounds and triangulation reduce scene objects to numbers
 * and strings, so the assertions compare values rather than objects.
 */
package com.ralnono.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralnono.map.example.MapExample;
import com.ralnono.init.InitProvider;
import com.ralnono.map.example.MapExampleActivity;
import com.ralnono.map.render.GfxZone;
import com.ralnono.map.tile.MapTile;
import com.threed.jpct.Camera;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 3D view on the jPCT stand-in, whose scene state is read by reflection. World units are
 * level-0 pixels: map 20 (scale 4) opens centred on (128, 96) at zoom 1 of 0..2. Only one Map3DView
 * may exist in the test JVM, so this is the only test that makes one.
 */
@RunWith(RobolectricTestRunner.class)
public class Map3DViewTest {
	/**
	 * Sine and cosine of 45 degrees, the camera tilt: a distance d along the view direction shifts
	 * the camera by d times this on each of two axes.
	 */
	private static final float HALF_SQRT2 = (float) Math.sqrt(0.5);

	private static Object field(Object o, String name) throws Exception {
		// Walks up from the object's own class so fields declared in a superclass are found. Only
		// the topmost class's NoSuchFieldException escapes; other reflection errors are thrown at
		// once.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object3D> with(World world, String field, String value) throws Exception {
		List<Object3D> found = new ArrayList<Object3D>();
		for (Object3D o : (List<Object3D>) field(world, "objects")) {
			if (value.equals(field(o, field))) {
				found.add(o);
			}
		}
		return found;
	}

	/** {min x, min y, min z, max x, max y, max z} of the object's vertices, moved by its translation. */
	@SuppressWarnings("unchecked")
	private static float[] bounds(Object3D o) throws Exception {
		SimpleVector t = (SimpleVector) field(o, "translation");
		// Starts from the extreme float values so the first vertex sets both the minimum and the
		// maximum of each axis.
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (SimpleVector v : (List<SimpleVector>) field(field(o, "mesh"), "vertices")) {
			float[] p = {v.x + t.x, v.y + t.y, v.z + t.z};
			for (int k = 0; k < 3; k++) {
				b[k] = Math.min(b[k], p[k]);
				b[k + 3] = Math.max(b[k + 3], p[k]);
			}
		}
		return b;
	}

	/** The triangle count and the area of the triangles lying on the object's top (its lowest z). */
	@SuppressWarnings("unchecked")
	private static String triangulation(Object3D o) throws Exception {
		Object mesh = field(o, "mesh");
		List<SimpleVector> v = (List<SimpleVector>) field(mesh, "vertices");
		List<int[]> triangles = (List<int[]>) field(mesh, "triangles");
		// The top is index 2 of bounds, the minimum z; the zones span z -2..0, so their tops lie
		// at -2.
		float top = bounds(o)[2];
		double area = 0;
		for (int[] t : triangles) {
			SimpleVector a = v.get(t[0]), b = v.get(t[1]), c = v.get(t[2]);
			if (a.z == top && b.z == top && c.z == top) {
				// Half the absolute cross product of two edges is the triangle's area in the x-y
				// plane. Summed over the top triangles it gives the top face's area, for example
				// 75 * 50 = 3750 for the zone spanning 25..100 by 25..75.
				area += Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
			}
		}
		return triangles.size() + " triangles, top " + area;
	}

	private static void assertCamera(Camera camera, float x, float y, float z, float dx, float dy, float dz, float fov) throws Exception {
		SimpleVector p = camera.getPosition(), d = camera.getDirection();
		// Position, direction and field of view are compared as one array, each within 0.01.
		assertArrayEquals(new float[] {x, y, z, dx, dy, dz, fov},
				new float[] {p.x, p.y, p.z, d.x, d.y, d.z, (Float) field(camera, "fov")}, 0.01f);
	}

	private static long count(MapExampleActivity activity, String callback) {
		// The activity's callback list is read under its own lock, since callbacks may be added
		// from other threads.
		synchronized (activity.callbacks) {
			return activity.callbacks.stream().filter(c -> c.startsWith(callback)).count();
		}
	}

	private static void tapCentre(MapView view) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap at the screen centre.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, MapExample.WIDTH / 2, MapExample.HEIGHT / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, MapExample.WIDTH / 2, MapExample.HEIGHT / 2, 0));
	}

	@Test
	public void framesBuildTheWorldAndTapsPickZonesByRay() throws Exception {
		ActivityController<MapExampleActivity> app = MapExample.start(MapExample.copySample(), "http://127.0.0.1:1/", "3d");
		MapExampleActivity activity = app.get();
		Map3DView view = (Map3DView) activity.getMapFragment().getMapView();
		MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(view::isMapViewReady, 20000));
		World world = view.getWorld();
		// Tiles load asynchronously, so frames are drawn one at a time, up to 500, until a tile
		// object is in the world.
		for (int i = 0; i < 500 && with(world, "name", "tile").isEmpty(); i++) {
			MapExample.drawFrames(view, null, 1);
		}
		assertEquals(1, count(activity, "onMapViewReady(20, Sample site)"));

		// the background box under the map and the light
		List<Object3D> boxes = with(world, "texture", "box");
		assertEquals(1, boxes.size());
		assertTrue(TextureManager.getInstance().containsTexture("box"));
		// The box is 2048 units on each side, centred on x and y 128, the middle of the 256-unit
		// map, and on z 0.
		assertArrayEquals(new float[] {-896, -896, -1024, 1152, 1152, 1024}, bounds(boxes.get(0)), 0);
		assertArrayEquals(new float[] {250, 250, 250}, (float[]) field(field(view, "light"), "intensity"), 0);
		assertArrayEquals(new int[] {150, 150, 150}, (int[]) field(world, "ambient"));

		// the one level-0 tile: a textured plane over the whole map
		List<Object3D> tiles = with(world, "name", "tile");
		assertEquals(1, tiles.size());
		assertEquals("tile_map20_0_0_0", field(tiles.get(0), "texture"));
		// World units are level-0 pixels, so the single level-0 tile covers the whole 256 by 256
		// map at z 0.
		assertArrayEquals(new float[] {0, 0, 0, 256, 256, 0}, bounds(tiles.get(0)), 0);

		// the four zones of level 1, extruded 2 deep, topped by the triangles of their polygons
		List<String> zones = new ArrayList<String>();
		for (Object3D zone : with(world, "name", "zone")) {
			zones.add(Arrays.toString(bounds(zone)) + " " + triangulation(zone));
		}
		// The world holds the zones in no set order, so their descriptions are sorted before
		// comparing.
		zones.sort(null);
		assertEquals("[[140.0, 140.0, -2.0, 185.0, 185.0, 0.0] 10 triangles, top 2025.0, "
				+ "[150.0, 37.5, -2.0, 225.0, 100.0, 0.0] 7 triangles, top 2343.75, "
				+ "[25.0, 25.0, -2.0, 100.0, 75.0, 0.0] 10 triangles, top 3750.0, "
				+ "[42.5, 155.0, -2.0, 107.5, 220.0, 0.0] 10 triangles, top 2112.5]", zones.toString());

		// the camera looks down 45 degrees at the map centre, from 400.5 away at zoom 1 (z offset 2)
		float d = 400.5f * HALF_SQRT2;
		// The camera sits d back from the look-at point (128, 96, -2) on both y and z, and looks
		// along (0, sin 45, cos 45).
		assertCamera(view.getCamera(), 128, 96 - d, -2 - d, 0, HALF_SQRT2, HALF_SQRT2, 5.625f);

		// a tap off the zones picks none; centred on zone 104, the tap runs its action
		tapCentre(view);
		view.centerMap(104, false);
		MapExample.drawFrames(view, null, 2);
		tapCentre(view);
		// The click callback can arrive later, so the test waits for it; the exact count of 1 then
		// shows the first, off-zone tap reported nothing.
		assertTrue(MapExample.idleUntil(() -> count(activity, "onZoneClicked(104, UNKNOWN, null)") == 1, 10000));
		assertEquals(1, count(activity, "onZoneClicked"));

		// zooming in brings the camera to 200.5 and widens the view; rotating orbits it
		view.zoom(2, false);
		view.rotateAngle(90, false);
		MapExample.drawFrames(view, null, 2);
		d = 200.5f * HALF_SQRT2;
		// Zone 104 spans 140..185 on both axes, so the view centres on (162.5, 162.5). After a
		// quarter turn the camera is d back on x instead of y, with its direction turned to match.
		assertCamera(view.getCamera(), 162.5f - d, 162.5f, -2 - d, HALF_SQRT2, 0, HALF_SQRT2, 10);

		// the zone's own polygon, in map units, is not divided by the 3D build
		assertEquals(new PointF(400, 300), ((GfxZone) InitProvider.getInstance().getZone(101)).getPolygon().get(2));

		// another zoom-0 tile gets its own texture and place, and leaves with freeResources
		MapTile east = new MapTile(20, 0, 1, 0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Column 1 at zoom 0 lies one 256-unit tile east of the first, and draw3D adds it under
		// its own texture name.
		east.draw3D(world, null, 1, 0);
		assertArrayEquals(new float[] {256, 0, 0, 512, 256, 0}, bounds(with(world, "texture", "tile_map20_0_1_0").get(0)), 0);
		east.freeResources();
		// freeResources takes the object back out of the world, leaving only the loaded tile, and
		// unloads its texture.
		assertEquals(1, with(world, "name", "tile").size());
		assertFalse(TextureManager.getInstance().containsTexture("tile_map20_0_1_0"));

		// a resize builds a new world with the box, the tile and the zones, and hands the tile
		// renderer the new frame buffer
		int zoneCount = with(world, "name", "zone").size();
		// Swapping width and height is a resize.
		view.onSurfaceChanged(null, MapExample.HEIGHT, MapExample.WIDTH);
		MapExample.drawFrames(view, null, 2);
		World resized = view.getWorld();
		assertNotSame(world, resized);
		assertEquals(1, with(resized, "texture", "box").size());
		assertEquals(1, with(resized, "name", "tile").size());
		assertEquals(zoneCount, with(resized, "name", "zone").size());
		// The tile renderer must draw into the frame buffer the view now holds, not the one from
		// before the resize.
		assertSame(view.getFrameBuffer(), field(view.getMapRenderer(), "frameBuffer"));

		// back from a pause, which recycled the tiles, on a new surface: the tile is loaded again
		app.pause().resume();
		view.onSurfaceChanged(null, MapExample.WIDTH, MapExample.HEIGHT);
		// The tile reloads asynchronously, so frames are drawn again until it is back in the
		// world.
		for (int i = 0; i < 500 && with(view.getWorld(), "name", "tile").isEmpty(); i++) {
			MapExample.drawFrames(view, null, 1);
		}
		assertEquals(1, with(view.getWorld(), "name", "tile").size());
		// Stops rendering so no render work outlives the test.
		view.stopRendering();
	}
}
