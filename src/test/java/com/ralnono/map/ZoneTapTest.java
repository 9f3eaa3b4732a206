/*
 * Taps zones of sample map 20 and checks what each zone's action does: open a child map, zoom out,
 * zoom in, or just notify. Screen points come from the mapping in the class comment. Results are
 * checked through the recorded callbacks, the view's map id, zoom and centre, and the events
 * AnalyticsManager keeps.
 */
package com.ralnono.map;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.map.example.MapExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Taps on the zones of map 20. On zoom 1 at (512, 384), unit (x, y) shows at screen
 * (x / 2 - 16, y / 2 + 208).
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneTapTest extends MapTestBase {

	/**
	 * Scans every event AnalyticsManager holds for one with this type and both integers.
	 */
	private static boolean logged(String type, int int1, int int2) {
		for (AnalyticsGenericEvent event : AnalyticsManager.getInstance().getEvents()) {
			if (event.getType().equals(type) && event.getInt1() == int1 && event.getInt2() == int2) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pressHighlightsAChildMapZoneAndReleaseShowsTheChildMap() throws Exception {
		// zone 101's top edge, unit y 100, runs along screen row 258 over red tile (0, 0)
		assertTrue(MapExample.idleUntil(() -> screen.frame().getPixel(109, 258) == 0xFFFF0000, 10000));
		// Unit (250, 200) inside zone 101 maps to (250 / 2 - 16, 200 / 2 + 208) = (109, 308).
		touch(ACTION_DOWN, 0, 109, 308);
		MapExample.drawFrames(view, screen, 3);
		// While the press is held, the zone edge pixel turns from the tile's red to 0xFFFF8800.
		assertEquals(0xFFFF8800, screen.frame().getPixel(109, 258));

		touch(ACTION_UP, 50, 109, 308);
		// Only the release switches to child map 21.
		await("onMapChanged(21, Sample building)");
		assertEquals(21, view.getMapId());
		assertTrue(MapExample.idleUntil(() -> logged("IS_MAP_CHANGE", 20, 21), 5000));
	}

	@Test
	public void zoomOutAndZoomInZonesCentreTheMapOnThemALevelUpOrDown() throws Exception {
		// zone 103 (ZOOM_OUT), centre (300, 750)
		tap(134, 583);
		// Unit (300, 750) showed at (134, 583). Tapping it lowers the zoom from 1 to 0.
		assertTrue(MapExample.idleUntil(() -> view.getZoomLevel() == 0, 15000));
		await("onZoomEnd(0)");
		assertCenter(20, 300, 750, 0.01);

		// zone 102 (ZOOM_IN), centre (750, 275), its middle now on zoom 0 at screen (352, 271)
		MapExample.drawFrames(view, screen, 2);
		tap(352, 271);
		await("onZoomEnd(1)");
		// The zoom returns to 1 and the map is centred on zone 102's centre.
		assertEquals(1, view.getZoomLevel(), 0);
		assertCenter(20, 750, 275, 0.01);
	}

	@Test
	public void zoneWithoutActionIsNotifiedButNotWhenThePressDragsOff() throws Exception {
		// zone 104, centre (650, 650): pressed, dragged 50 pixels off and back, released
		touch(ACTION_DOWN, 0, 309, 533);
		for (int i = 1; i <= 20; i++) {
			// The x offset is 5 * (10 - |10 - i|). It climbs by 5 pixels to 50 at i = 10, then
			// falls back to 0 at i = 20, one event every 10 ms.
			touch(ACTION_MOVE, 10 * i, 309 + 5 * (10 - Math.abs(10 - i)), 533);
		}
		touch(ACTION_MOVE, 220, 309, 533);
		touch(ACTION_UP, 230, 309, 533);
		await("onMapMoved()");
		// Even though the release is back on the zone, the drag made the gesture a map move, not a
		// zone click.
		assertFalse(received("onZoneClicked(104, UNKNOWN, null)"));

		tap(309, 533);
		await("onZoneClicked(104, UNKNOWN, null)");
		// The plain tap is logged as type IS_ZON_CLICK with 104 and 0.
		assertTrue(MapExample.idleUntil(() -> logged("IS_ZON_CLICK", 104, 0), 5000));
	}
}
