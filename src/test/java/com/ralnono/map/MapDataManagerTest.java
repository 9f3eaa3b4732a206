/*
 * Checks how the centre of map 20 acts at or past the bounds. A pixel move that goes further out
 * is refused on that axis, while a move back toward the map is applied. An animated move aimed
 * past the edge stops inside the bounds.
 */
package com.ralnono.map;

import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.map.example.MapExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bounds of map 20, units (0, 0)-(1024, 1024), as moves and animations meet them. */
@RunWith(RobolectricTestRunner.class)
public class MapDataManagerTest extends MapTestBase {

	@Test
	public void aCentreOutsideTheBoundsMovesOnlyBackTowardThem() throws Exception {
		view.centerMap(new Position(20, 1200, 1200), false);
		// 40 pixels on zoom 1 are 80 units: away on x, back on y
		view.getMapDataManager().moveMapByPixels(new Point(40, -40));
		assertCenter(20, 1200, 1120, 1e-6);
		// Both axes now head back toward the bounds, so both apply: x 1200 - 80 = 1120 and y 1120
		// - 80 = 1040.
		view.getMapDataManager().moveMapByPixels(new Point(-40, -40));
		assertCenter(20, 1120, 1040, 1e-6);
	}

	@Test
	public void anAnimatedMovePastTheEdgeStopsInsideTheBounds() throws Exception {
		view.centerMap(new Position(20, 2000, 384), true, 200);
		assertTrue(MapExample.idleUntil(() -> view.getScreenCenter().getX() > 800, 10000));
		MapExample.idleUntil(() -> false, 1000);
		double x = view.getScreenCenter().getX();
		assertTrue("x " + x, x < 1024);
		assertCenter(20, x, 384, 1e-6);
	}
}
