/*
 * Checks ZoomController's clamping and shifting against its level bounds plus the static
 * zoomOffset, set here to 2.
 */
package com.ralnono.map;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomControllerTest {

	@Test
	public void zoomIsClampedToTheLevelsPlusTheOffsetAndShiftsOnlyStrictlyInside() {
		// zoomOffset is static and shared, so its value is saved here and put back in finally.
		int offset = ZoomController.zoomOffset;
		ZoomController.zoomOffset = 2;
		try {
			ZoomController zoom = new ZoomController(1, 0, 2);
			// The maximum boundary is the maximum level plus the offset: 2 + 2 = 4.
			assertEquals(2, zoom.getMaxLevel());
			assertEquals(4, zoom.getMaxBoundary());
			assertTrue(zoom.setZoomClamped(4));
			// 4.5 lies above the boundary. It is clamped to 4 and the call returns false.
			assertFalse(zoom.setZoomClamped(4.5f));
			assertEquals(4, zoom.getZoom(), 0);
			assertFalse(zoom.setZoomClamped(-1));
			assertEquals(0, zoom.getZoom(), 0);

			assertTrue(zoom.shiftZoom(3.5f));
			// 3.5 + 0.5 reaches the boundary 4 exactly. That is not strictly inside, so the shift
			// is refused and the zoom stays at 3.5.
			assertFalse(zoom.shiftZoom(0.5f));
			// 3.5 - 3.5 = 0 sits on the lower bound and is refused as well.
			assertFalse(zoom.shiftZoom(-3.5f));
			assertEquals(3.5, zoom.getZoom(), 0);

			zoom.setLevelBounds(1, 1);
			// New bounds (1, 1) give 1 + 2 = 3.
			assertEquals(3, zoom.getMaxBoundary());
			assertFalse(zoom.setZoomClamped(0.5f));
			// 0.5 lies below the minimum of 1, so it clamps up to 1.
			assertEquals(1, zoom.getZoom(), 0);
		} finally {
			ZoomController.zoomOffset = offset;
		}
	}
}
