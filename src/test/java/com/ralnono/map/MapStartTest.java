/*
 * Checks how a map view starts. The root map opens at its start position, or fitted to the screen,
 * and its zones are indexed by zoom level and tile. A data directory with no map data, or an
 * unreadable zones file, is reported through onMapInitFailed without ending the app. The static
 * helpers received and showReady are shared with MapFragmentTest. They read the example activity's
 * callback list under its lock, since callbacks may be added from other threads.
 */
package com.ralnono.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.InitProvider;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;
import com.ralnono.map.render.GfxZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The map load at start. */
@RunWith(RobolectricTestRunner.class)
public class MapStartTest {

	static boolean received(MapExampleActivity activity, String callback) {
		synchronized (activity.callbacks) {
			// An exact match on a whole callback string, such as onMapViewReady(20, Sample site).
			return activity.callbacks.contains(callback);
		}
	}

	/** Hands the activity's map view its surface and waits for onMapViewReady of the sample root. */
	static MapExample.Screen showReady(MapExampleActivity activity) throws InterruptedException {
		MapExample.Screen screen = MapExample.showSurface(activity.getMapFragment().getMapView());
		assertTrue(MapExample.idleUntil(() -> received(activity, "onMapViewReady(20, Sample site)"), 20000));
		return screen;
	}

	@Test
	public void rootMapOpensAtItsStartPosition() throws Exception {
		MapExampleActivity activity = MapExample.start(MapExample.copySample(), null, "2d").get();
		MapExample.Screen screen = showReady(activity);
		MapView view = activity.getMapFragment().getMapView();

		Position center = view.getScreenCenter();
		assertEquals(20, center.getMapID());
		assertEquals(512, center.getX(), 1e-6);
		assertEquals(384, center.getY(), 1e-6);
		assertEquals(1f, view.getZoomLevel(), 0f);
		((Map2DView) view).surfaceDestroyed(screen);
	}

	@Test
	public void fitToScreenRootAndItsZonesIndexed() throws Exception {
		String dataDir = MapExample.copySample();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + "/mapdata/ralnono.db", null, SQLiteDatabase.OPEN_READWRITE);
		// startViewMode 1 on map 20, set in the copied database, makes it open fitted, as the zoom
		// check below shows.
		db.execSQL("UPDATE Map SET startViewMode=? WHERE id=?", new Object[] { 1, 20 });
		db.close();
		MapExampleActivity activity = MapExample.start(dataDir, null, "2d").get();
		MapExample.Screen screen = showReady(activity);
		MapView view = activity.getMapFragment().getMapView();

		// 256 level-0 pixels fill the 480 px width: 2^zoom = 480 / 256; centred on the map
		assertEquals(Math.log(480 / 256.0) / Math.log(2), view.getZoomLevel(), 1e-4);
		assertEquals(512, view.getScreenCenter().getX(), 1e-6);
		assertEquals(512, view.getScreenCenter().getY(), 1e-6);

		// zone 103 lists tiles (0,0)@0, (0,1)@1 and (0,2),(1,2),(0,3),(1,3)@2
		GfxZone zone = (GfxZone) InitProvider.getInstance().getZone(103);
		assertEquals(20, zone.getMapID());
		MapData map = (MapData) InitProvider.getInstance().getMap(20);
		assertTrue(map.getZoomLevel(0).getZonesAt(0, 0).contains(zone));
		assertTrue(map.getZoomLevel(1).getZonesAt(0, 1).contains(zone));
		assertTrue(map.getZoomLevel(2).getZonesAt(1, 3).contains(zone));
		// A tile with no zones at all gives null, not an empty set.
		assertNull(map.getZoomLevel(2).getZonesAt(3, 3));
		assertEquals(zone, map.getZoomLevel(2).getZonesById().get(103));
		// The four level-1 zones all fall in the single zoom-0 tile.
		assertEquals(4, map.getZoomLevel(0).getZonesAt(0, 0).size());
		((Map2DView) view).surfaceDestroyed(screen);
	}

	@Test
	public void dataDirWithoutMapDataFails() throws Exception {
		// A new empty directory, so no map data is found.
		String empty = Files.createTempDirectory("ralnono-empty").toString();
		ActivityController<MapExampleActivity> controller = MapExample.start(empty, null, "2d");
		// The failure is reported with the text of this string resource.
		String text = controller.get().getString(R.string.ralnono_map_init_error_API);
		assertTrue(received(controller.get(), "onMapInitFailed(" + text + ")"));
		// the app goes on: it can still be paused
		controller.pause();
		assertFalse(controller.get().getMapFragment().getMapView().isRendering());
	}

	@Test
	public void surfaceGoesAwayAfterAFailedLoad() throws Exception {
		MapExampleActivity activity = MapExample.start(Files.createTempDirectory("ralnono-empty").toString(), null, "2d").get();
		assertTrue(received(activity, "onMapInitFailed(" + activity.getString(R.string.ralnono_map_init_error_API) + ")"));
		MapView view = activity.getMapFragment().getMapView();
		((Map2DView) view).surfaceDestroyed(MapExample.showSurface(view));
		assertFalse(view.isRendering());
	}

	@Test
	public void unreadableZonesFileIsReportedAndTheMapStillComesUp() throws Exception {
		String dataDir = MapExample.copySample();
		// Bytes that do not parse as protobuf.
		Files.write(Paths.get(dataDir, "mapdata", "zones.bin"), "not protobuf".getBytes(StandardCharsets.US_ASCII));
		MapExampleActivity activity = MapExample.start(dataDir, null, "2d").get();
		MapExample.Screen screen = showReady(activity);

		synchronized (activity.callbacks) {
			// The read failure is reported first, and the map still becomes ready after it.
			assertEquals("onMapInitFailed(Unable to read the map file zones.bin)", activity.callbacks.get(0));
			assertEquals("onMapViewReady(20, Sample site)", activity.callbacks.get(1));
		}
		// Zone 101 came from the broken file, so it is not known.
		assertNull(InitProvider.getInstance().getZone(101));
		((Map2DView) activity.getMapFragment().getMapView()).surfaceDestroyed(screen);
	}
}
