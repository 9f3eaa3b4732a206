/*
 * Feeds RotationGestureHandler synthetic touch events built by MapExample.event and records what
 * its listener hears: how many times a rotation was offered to begin, and each angle delta
 * reported. The counters are fields shared by the whole single test, so later assertions count on
 * from the totals of earlier sections.
 */
package com.ralnono.map.gesture;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import com.ralnono.map.example.MapExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationGestureHandlerTest {
	/**
	 * Angle deltas in the order onRotate reported them; it is never cleared, so each index counts
	 * from the first rotation of the test.
	 */
	private final List<Float> deltas = new ArrayList<Float>();
	private int begun = 0;
	/**
	 * What onRotateBegin answers; the last section sets it to false to check that a refused
	 * beginning delivers no onRotate.
	 */
	private boolean accept = true;
	private final RotationGestureHandler handler = new RotationGestureHandler(new RotationGestureHandler.RotationListener() {
		@Override
		public boolean onRotateBegin() {
			begun++;
			return accept;
		}

		@Override
		public boolean onRotate(RotationGestureHandler h) {
			deltas.add(h.getAngleDelta());
			return true;
		}
	});

	/**
	 * xy holds x, y for each finger in pointer order, as every call below passes it.
	 */
	private void give(int action, float... xy) {
		handler.onTouchEvent(MapExample.event(action, 0, 0, xy));
	}

	/** Two fingers down at 200 apart, then moved to 210 apart twice. */
	private void twoFingersSettle() {
		give(ACTION_DOWN, 100, 100);
		// Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, the way
		// Android marks a second finger going down.
		give(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
		give(ACTION_MOVE, 100, 100, 300, 100);
		give(ACTION_MOVE, 100, 100, 310, 100);
		// The move that changed the distance from 200 to 210 does not begin a rotation; the
		// following move at the same 210 does.
		assertFalse(handler.isRotating());
		give(ACTION_MOVE, 100, 100, 310, 100);
	}

	@Test
	public void rotationBeginsAtAnUnchangedDistanceAndEndsWhenTheLastFingerLifts() {
		twoFingersSettle();
		assertTrue(handler.isRotating());
		// the second finger turns 10 degrees clockwise on screen about the first
		give(ACTION_MOVE, 100, 100, 100 + 210 * (float) Math.cos(Math.toRadians(10)), 100 + 210 * (float) Math.sin(Math.toRadians(10)));
		// Two deltas: 0 from the move that began the rotation, then 10 degrees; the turned finger
		// keeps its 210 distance (210·cos 10° ≈ 206.8, 210·sin 10° ≈ 36.5), so only the angle
		// changed.
		assertEquals(2, deltas.size());
		assertEquals(0, deltas.get(0), 1e-4);
		assertEquals(10, deltas.get(1), 1e-3);
		// Lifting the second finger does not end the rotation while the first finger stays down.
		give(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 200);
		assertTrue(handler.isRotating());
		// the finger put back down 90 degrees on: a new rotation, no jump from the old pair
		give(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 310);
		give(ACTION_MOVE, 100, 100, 100, 310);
		give(ACTION_MOVE, 100, 100, 100, 310);
		// The finger put back down causes a second begin, and its first delta is 0 instead of a
		// jump from the old pair's angle to 90 degrees.
		assertEquals(2, begun);
		assertEquals(0, deltas.get(deltas.size() - 1), 1e-4);
		give(ACTION_UP, 100, 100);
		assertFalse(handler.isRotating());

		// a listener that refuses the beginning hears no turn
		accept = false;
		// With accept false the third begin is refused, so the 90 degree move below adds no delta
		// and deltas keeps its 3 entries.
		twoFingersSettle();
		give(ACTION_MOVE, 100, 100, 100, 310);
		assertEquals(3, begun);
		assertEquals(3, deltas.size());
	}
}
