/*
 * Checks MapUtils' lookup of the map that holds a latitude/longitude point or meets a region,
 * first against the sample database and then against maps built in code with hand-set geo
 * matrices. Both lookups answer a map id, or -1 when no map qualifies.
 */
package com.ralnono.map.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.ralnono.init.InitProvider;
import com.ralnono.map.database.MapDBHelper;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.example.MapExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The georeferenced map that holds a point or meets a region. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

	@Test
	public void findsTheSampleTownByLatLongAndRegion() throws Exception {
		InitProvider.getInstance().init(MapExample.copySample(), null);
		// getMaps(true) reads the maps of the sample data directory given to init.
		List<MapData> maps = MapDBHelper.getMaps(true);

		// map 10 spans lon 2.29 .. 2.30397 and lat 48.85579 .. 48.865
		assertEquals(10, MapUtils.getMapIdForLatLong(48.86, 2.30, maps));
		assertEquals(-1, MapUtils.getMapIdForLatLong(48.86, 2.31, maps));
		assertEquals(-1, MapUtils.getMapIdForLatLong(48.87, 2.30, maps));
		// The RectF runs lon left, lat top, lon right, lat bottom; this one only overlaps map 10's
		// west edge (lon 2.29 to 2.292, lat 48.862 to 48.865), which is enough.
		assertEquals(10, MapUtils.getMapIdForRegion(new RectF(2.28f, 48.87f, 2.292f, 48.862f), maps));
		assertEquals(-1, MapUtils.getMapIdForRegion(new RectF(2.31f, 48.87f, 2.32f, 48.85f), maps));
	}

	@Test
	public void usesTheInverseOfEachMapsMatrix() {
		// x = 100 lon + 10 lat, y = -100 lat + 5000 at scale 1: lon -5 .. -2.184, lat 47.44 .. 50
		MapData sheared = new MapData(2, "sheared", false, 0, 1f, null, false, false);
		sheared.setGeoMatrix(100, 10, 0, -100, 0, 5000);
		MapData plain = new MapData(3, "plain", false, 0, 1f, null, false, false);
		MapData other = new MapData(4, "other", false, 0, 1f, null, false, false);
		other.setGeoMatrix(100, 0, 0, -100, 0, 4000);
		List<MapData> maps = Arrays.asList(plain, other, sheared);

		// On sheared, lat 48, lon -2.5 gives x = -250 + 480 = 230 and y = -4800 + 5000 = 200; lon
		// -1.5 lies east of the -2.184 edge, so the next lookup finds no map.
		assertEquals(2, MapUtils.getMapIdForLatLong(48, -2.5, maps));
		assertEquals(-1, MapUtils.getMapIdForLatLong(48, -1.5, maps));
		// On other, lat 38, lon 1 gives x = 100 and y = -3800 + 4000 = 200, while sheared does not
		// hold it.
		assertEquals(4, MapUtils.getMapIdForLatLong(38, 1, maps));
		// Lon -2.3 to -2.1 and lat 47 to 47.5 overlap sheared west of -2.184 and north of 47.44;
		// the next region starts at lon -2.1, east of that edge, and at lat 48 to 49 gives
		// negative y on other.
		assertEquals(2, MapUtils.getMapIdForRegion(new RectF(-2.3f, 47.5f, -2.1f, 47.0f), maps));
		assertEquals(-1, MapUtils.getMapIdForRegion(new RectF(-2.1f, 49f, -1f, 48f), maps));
	}
}
