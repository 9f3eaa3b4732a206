/*
 * Drives a 2D view through its public control calls: zoom, zoomIn and zoomOut, zoomToSpan,
 * centerMap, changeMap and rotateAngle. Each test checks the resulting zoom, centre, map and
 * angle, and waits for the callback each move reports. The view and the await, assertCenter and
 * touch helpers are inherited from MapTestBase. The animated cases run the looper for fixed times
 * with idleUntil, to see where an animation ends, how a second one replaces the first, and how a
 * touch holds one in place.
 */
package com.ralnono.map;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.RectF;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.render.GfxZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/** Programmatic control and visible zones, on map 20 (zooms 0..2, 2 more in 2D). */
@RunWith(RobolectricTestRunner.class)
public class MapControlTest extends MapTestBase {

	@Test
	public void zoomCallsAreClampedToTheMapAndEndWithOnZoomEnd() throws Exception {
		// Requests outside 0..4 are clamped: 10 gives 4 and -3 gives 0.
		view.zoom(10, false);
		assertEquals(4, view.getZoomLevel(), 0);
		await("onZoomEnd(4)");
		view.zoom(-3, false);
		assertEquals(0, view.getZoomLevel(), 0);
		await("onZoomEnd(0)");

		view.zoom(1.4f, false);
		// From 1.4, zoomIn lands on 2 and zoomOut on 1, so both step to whole levels rather than
		// adding or removing 1.
		view.zoomIn(false);
		assertEquals(2, view.getZoomLevel(), 0);
		view.zoomOut(false);
		assertEquals(1, view.getZoomLevel(), 0);
		// 480 units are 120 level 0 pixels: zoom 2 puts them on the 480 pixel wide screen
		view.zoomToSpan(new RectF(100, 100, 580, 300), false);
		assertEquals(2, view.getZoomLevel(), 1e-6);

		view.zoom(3, true, 400);
		// An animated zoom returns before it is done, so right after the call the level is still
		// below 3; onZoomEnd(3) comes once it arrives.
		assertTrue(view.getZoomLevel() < 3);
		await("onZoomEnd(3)");
		assertEquals(3, view.getZoomLevel(), 0);
	}

	@Test
	public void centerMapOnAZoneOrAPositionReleasesOrChangesTheMap() throws Exception {
		view.centerMap(102, false);
		await("onMapReleased()");
		assertCenter(20, 750, 275, 1e-6);

		// A position on another map switches the view to that map and reports onMapChanged with
		// its name.
		view.centerMap(new Position(21, 300, 100), false);
		await("onMapChanged(21, Sample building)");
		assertEquals(21, view.getMapId());
		assertCenter(21, 300, 100, 1e-6);

		// This overload also sets the zoom, here 2, along with the centre.
		view.centerMap(new Position(20, 600, 500), 2, 0, false, 0);
		await("onMapChanged(20, Sample site)");
		assertCenter(20, 600, 500, 1e-6);
		assertEquals(2, view.getZoomLevel(), 0);
	}

	@Test
	public void changeMapKeepsOrResetsCentreZoomAndRotationAsAsked() throws Exception {
		view.centerMap(new Position(20, 400, 320), false);
		view.zoom(0.5f, false);
		view.rotateAngle(30, false);
		// map 21 has scale 2: the same level 0 pixel (100, 80) is unit (200, 160) there
		view.changeMap(21, true, true, true);
		await("onMapChanged(21, Sample building)");
		assertCenter(21, 200, 160, 1e-6);
		assertEquals(0.5, view.getZoomLevel(), 0);
		assertEquals(30, view.getRotationAngle(), 0);

		// With every flag false, map 20 opens at its start position (512, 384), zoom 1 and angle
		// 0.
		view.changeMap(20, false, false, false);
		await("onMapChanged(20, Sample site)");
		assertCenter(20, 512, 384, 1e-6);
		assertEquals(1, view.getZoomLevel(), 0);
		assertEquals(0, view.getRotationAngle(), 0);
	}

	@Test
	public void changeMapToAFittedMapWithoutStartPositionFitsAndCentresIt() throws Exception {
		// map 10 opens fitted to the screen and has no start position
		view.changeMap(10, false, false, false);
		await("onMapChanged(10, Sample town)");
		// With no start position, the centre is the middle of the map's 1024 by 1024 units.
		assertCenter(10, 512, 512, 1e-6);
		// fitted: its 1024 units, 256 level 0 pixels, fill the 480 pixel wide screen
		assertEquals(Math.log(480 / 256.0) / Math.log(2), view.getZoomLevel(), 1e-6);
	}

	@Test
	public void rotationIsNormalisedAndAnimationsAreClampedAndHeldByATouch() throws Exception {
		// Angles are kept in 0..360: -90 becomes 270 and 450 becomes 90.
		view.rotateAngle(-90, false);
		assertEquals(270, view.getRotationAngle(), 0);
		view.rotateAngle(450, false);
		assertEquals(90, view.getRotationAngle(), 0);
		view.rotateAngle(10, false);
		view.rotateAngle(350, true, 200);
		assertTrue(MapExample.idleUntil(() -> Math.abs(view.getRotationAngle() - 350) < 1e-3, 10000));
		// a second animation cancels the first, even one whose thread has not started yet
		view.rotateAngle(100, true, 200);
		view.rotateAngle(100, true, 200);
		// A condition that is never true just runs the looper for the whole 1000 ms.
		MapExample.idleUntil(() -> false, 1000);
		assertEquals(100, view.getRotationAngle(), 5);

		view.zoom(10, true, 200);
		assertTrue(MapExample.idleUntil(() -> view.getZoomLevel() == 4, 10000));
		// 0.2 a step, 100 ms apart: held after a step or so
		view.zoom(0, true, 2000);
		// Without the touch, 20 steps of 0.2 at 100 ms would reach 0 in 2 seconds; held, the level
		// stays above 2 after 2.5 seconds.
		touch(ACTION_DOWN, 0, 240, 400);
		MapExample.idleUntil(() -> false, 2500);
		assertTrue(view.getZoomLevel() > 2);
		touch(ACTION_UP, 2500, 240, 400);
	}

	@Test
	public void visibleZonesAreThoseOfTheTilesInView() throws Exception {
		// zoom 2 at (128, 128): the view spans units (-112, -272)-(368, 528), tiles x 0..1, y 0..2
		view.centerMap(new Position(20, 128, 128), false);
		view.zoom(2, false);
		assertTrue(MapExample.idleUntil(() -> "[101, 103]".equals(visibleZoneIds()), 10000));
	}

	private String visibleZoneIds() {
		// A sorted set gives a stable string to compare, whatever order getVisibleZones returns.
		Set<Integer> ids = new TreeSet<Integer>();
		for (GfxZone zone : view.getVisibleZones()) {
			ids.add(zone.getID());
		}
		return ids.toString();
	}
}
