/*
 * Robolectric tests that feed timed MotionEvents through the base class's touch helper. They check
 * the view's centre, zoom and rotation, and wait for listener callbacks by name. The cases are a
 * one-finger drag clamped at the map edge, a fling that depends on the map's slide setting, pinch
 * zoom about its focus, two-finger rotation, and a double tap against a single tap.
 */
package com.ralnono.map;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnono.map.example.MapExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Finger gestures on map 20 (scale 4, opened at (512, 384) on zoom 1, slide active). */
@RunWith(RobolectricTestRunner.class)
public class GestureTest extends MapTestBase {
	/**
	 * Pointer-down for the second finger: pointer index 1 goes in the index bits of the action, as
	 * MotionEvent expects for multi-touch.
	 */
	private static final int SECOND_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void dragMovesTheMapWithTheFingerWithinTheMapBounds() throws Exception {
		touch(ACTION_DOWN, 0, 240, 400);
		for (int i = 1; i <= 10; i++) {
			// Ten steps of 10 by 5 pixels, 20 ms apart, carry the finger from (240, 400) to (340,
			// 450).
			touch(ACTION_MOVE, 20 * i, 240 + 10 * i, 400 + 5 * i);
		}
		touch(ACTION_MOVE, 300, 340, 450);
		// The centre moves against the finger: 512 - 200 = 312 and 384 - 100 = 284.
		touch(ACTION_UP, 320, 340, 450);
		// 100 x 50 pixels on zoom 1 are 200 x 100 units
		assertCenter(20, 312, 284, 1e-6);
		await("onMapMoved()");

		// 800 pixels more to the right: the centre stops at the map's left edge, 20 units a step
		touch(ACTION_DOWN, 0, 40, 400);
		for (int i = 1; i <= 40; i++) {
			touch(ACTION_MOVE, 10 * i, 40 + 10 * i, 400);
		}
		touch(ACTION_MOVE, 500, 440, 400);
		touch(ACTION_UP, 520, 440, 400);
		assertCenter(20, 10, 284, 10);
	}

	@Test
	public void quickReleaseFlingsOnWhereTheMapSlideIsActive() throws Exception {
		double released = flick();
		await("onMapReleased()");
		// On map 20 the map keeps moving after release, so the centre x drops by more than 50 more
		// units once the finger lifts.
		assertTrue(view.getScreenCenter().getX() < released - 50);

		view.changeMap(21, false, false, false);
		await("onMapChanged(21, Sample building)");
		released = flick();
		// Lets time pass with a condition that never holds; on map 21 the centre must still sit
		// where the finger let go.
		MapExample.idleUntil(() -> false, 1000);
		assertEquals(released, view.getScreenCenter().getX(), 1e-6);
	}

	/** A quick 100 pixel flick to the right; the centre x at the release. */
	private double flick() {
		// Five 20-pixel steps 10 ms apart, about 2 pixels per ms, then a release 10 ms later, 100
		// pixels from the start.
		touch(ACTION_DOWN, 0, 200, 400);
		for (int i = 1; i <= 5; i++) {
			touch(ACTION_MOVE, 10 * i, 200 + 20 * i, 400);
		}
		touch(ACTION_UP, 60, 300, 400);
		return view.getScreenCenter().getX();
	}

	@Test
	public void pinchOutRaisesTheZoomAboutItsFocus() throws Exception {
		float fx = 340, fy = 500;
		touch(ACTION_DOWN, 0, fx - 100, fy);
		touch(SECOND_DOWN, 10, fx - 100, fy, fx + 100, fy);
		for (int i = 1; i <= 20; i++) {
			// Each step widens the gap by 10 pixels, 5 on each side, keeping the midpoint on the
			// focus. After 20 steps the fingers are 400 pixels apart instead of 200.
			touch(ACTION_MOVE, 10 + 16 * i, fx - 100 - 5 * i, fy, fx + 100 + 5 * i, fy);
		}
		touch(SECOND_UP, 400, fx - 200, fy, fx + 200, fy);
		touch(ACTION_UP, 410, fx - 200, fy);
		double zoom = view.getZoomLevel();
		assertTrue("zoom " + zoom, zoom > 1.5);
		// the unit under the focus, (712, 584) before, stays under it
		double units = 4 / Math.pow(2, zoom);
		assertCenter(20, 712 - (fx - 240) * units, 584 - (fy - 400) * units, 4);
	}

	@Test
	public void twoFingersTurningAtAConstantDistanceRotateTheMap() throws Exception {
		touch(ACTION_DOWN, 0, 140, 400);
		touch(SECOND_DOWN, 10, 140, 400, 340, 400);
		touch(ACTION_MOVE, 20, 140, 400, 340, 400);
		touch(ACTION_MOVE, 30, 140, 400, 340, 400);
		for (int i = 1; i <= 10; i++) {
			double a = Math.toRadians(3 * i);
			float dx = (float) (100 * Math.cos(a)), dy = (float) (100 * Math.sin(a));
			// The fingers stay 200 pixels apart about (240, 400) while the line between them turns
			// 3 degrees a step. Neither the distance nor the midpoint changes, so there is no
			// pinch and no pan.
			touch(ACTION_MOVE, 30 + 16 * i, 240 - dx, 400 - dy, 240 + dx, 400 + dy);
		}
		// These round the final 30-degree positions: 240 ∓ 86.6 and 400 ∓ 50.
		touch(SECOND_UP, 250, 153, 350, 327, 450);
		touch(ACTION_UP, 260, 153, 350);
		// 30 degrees clockwise on screen
		assertEquals(30, view.getRotationAngle(), 0.5);
		assertCenter(20, 512, 384, 1e-6);
	}

	@Test
	public void doubleTapZoomsInOneLevelAnimatedAndSingleTapClicks() throws Exception {
		tap(240, 400);
		tap(240, 400);
		// Just after the second tap the zoom is still below 2, because the zoom-in is animated and
		// has not finished.
		assertTrue(view.getZoomLevel() < 2);
		await("onZoomEnd(2)");
		assertEquals(2, view.getZoomLevel(), 0);
		// A double tap must not also be reported as a click.
		assertFalse(received("onMapClicked()"));

		tap(240, 400);
		// Idling 400 ms lets the lone tap be reported as a click, with no change of zoom.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		await("onMapClicked()");
		assertEquals(2, view.getZoomLevel(), 0);
	}
}
