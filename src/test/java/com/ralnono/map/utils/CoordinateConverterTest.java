/*
 * Checks CoordinateConverter's static mapping between level-0 map points and the screen on one
 * worked case: with map point (128, 96) at the centre of a 480-wide screen, zoom z scales level-0
 * distances by 2 to the power z. The screen size is static state, so the test puts back 480x800 at
 * the end.
 */
package com.ralnono.map.utils;

import static com.ralnono.map.utils.CoordinateConverter.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import com.ralnono.common.utils.geom.PointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {

	@Test
	public void levelZeroPointsScaleByTwoToTheZoomAboutTheScreenCentre() {
		// an odd pixel is dropped: the centre stays (240, 400)
		setScreenDimension(481, 800);
		assertEquals(new Point(240, 400), getScreenCenter());
		PointD center = new PointD(128, 96);
		// level 0 (0, 0) and (128, 128) on zoom 1 with (128, 96) mid-screen
		assertEquals(new Point(-16, 208), mapToScreen(center, 1));
		// Zoom 1 doubles offsets from the centre: (0 - 128)·2 + 240 = -16 and (0 - 96)·2 + 400 =
		// 208 above; (128 - 128)·2 + 240 = 240 and (128 - 96)·2 + 400 = 464 here.
		assertEquals(new Point(240, 464), mapToScreenPoint(128, 128, center, 1));
		Rect view = toScreenRect(center, 1);
		// The screen in zoom-1 map pixels: 128·2 ± 240 gives 16 and 496, and 96·2 ± 400 gives -208
		// and 592; rescaling from zoom 1 to 0 halves every edge.
		assertEquals(new Rect(16, -208, 496, 592), view);
		assertEquals(new Rect(8, -104, 248, 296), copyOrRescaleRect(view, 1, 0));
		// each edge rounds on its own
		assertEquals(new Rect(1, 1, 2, 2), rescaleRect(new Rect(1, 1, 3, 3), 1, 0));
		// 480 units of a scale 4 map fill the 480 pixel wide screen on zoom 2
		assertEquals(2, getZoomLevel(4, 480), 1e-9);
		// Puts back the 480x800 size, since the setting is static and outlives the test.
		setScreenDimension(480, 800);
	}
}
