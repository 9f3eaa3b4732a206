/*
 * Checks MapDBHelper's queries against small databases that each test writes from the project's
 * schema script. useDatabase creates a data directory, builds ralnono.db in its mapdata folder,
 * inserts the given rows and points InitProvider at it. The helper's later queries then read that
 * file. The tests cover the root map id, map lists and their order, zoom levels, every Map column
 * with its defaults, and the zone association tables.
 */
package com.ralnono.map.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralnono.common.utils.geom.PointD;
import com.ralnono.init.InitProvider;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.entities.ZoneCategoryAssoc;
import com.ralnono.map.entities.ZonePoiAssoc;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.tile.ZoomLevelIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MapDBHelper's queries, on databases the tests write. */
@RunWith(RobolectricTestRunner.class)
public class MapDBHelperTest {

	/**
	 * Fills only four columns. The rest keep their schema defaults.
	 */
	private static final String MAP = "INSERT INTO Map (id, dispName, isDebugMap, sortIndex) VALUES (?, ?, ?, ?)";
	/**
	 * The column list shared by ZonePoi, ExternalZonePoi and ZoneCategory. For categories, the
	 * first column is renamed to idCategory.
	 */
	private static final String ASSOC = " (idPoi, idZone, mapId, dispLabel, offsetX, offsetY, posX, posY, extra1, fExtra1) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** Writes a data dir whose ralnono.db has the schema and the given rows (SQL, then its values), and selects it. */
	private static void useDatabase(Object[]... rows) throws Exception {
		// A new directory per call, so one test can switch databases several times.
		String dir = Files.createTempDirectory("ralnono-db").toString();
		new File(dir, "mapdata").mkdir();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dir + "/mapdata/ralnono.db", null);
		String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/ralnono.sql")), StandardCharsets.UTF_8);
		// Removes "--" comments, then splits on ";" and runs only pieces that contain CREATE.
		for (String statement : schema.replaceAll("--[^\n]*", "").split(";")) {
			if (statement.contains("CREATE")) {
				db.execSQL(statement);
			}
		}
		for (Object[] row : rows) {
			// row[0] is the SQL and the remaining elements are its bind values.
			db.execSQL((String) row[0], Arrays.copyOfRange(row, 1, row.length));
		}
		// Closed before init, so the helper reads a finished file.
		db.close();
		InitProvider.getInstance().init(dir, null);
	}

	private static List<Integer> ids(List<MapData> maps) {
		List<Integer> ids = new ArrayList<Integer>();
		for (MapData map : maps) {
			ids.add(map.getId());
		}
		return ids;
	}

	@Test
	public void readsTheDataDirThatInitNames() throws Exception {
		InitProvider.getInstance().init(MapExample.copySample(), null);
		// The sample data's root map is 20, and its non-debug maps come back as 20, 21, 10.
		assertEquals(20, MapDBHelper.getMapRootId());
		assertEquals("[20, 21, 10]", ids(MapDBHelper.getMaps(false)).toString());

		useDatabase(new Object[] { "INSERT INTO Site (mapRootId) VALUES (?)", 7 });
		assertEquals(7, MapDBHelper.getMapRootId());
		useDatabase();
		// With no Site row, the root id is -1.
		assertEquals(-1, MapDBHelper.getMapRootId());
	}

	@Test
	public void mapListsAndZoomLevels() throws Exception {
		String zoom = "INSERT INTO Zoom (mapId, level, \"left\", top, \"right\", bottom) VALUES (?, ?, ?, ?, ?, ?)";
		// Sort indexes: Beta 2, Alpha 2, Zulu 1, Debug 0. Only Debug is a debug map.
		useDatabase(new Object[] { MAP, 1, "Beta", 0, 2 }, new Object[] { MAP, 2, "Alpha", 0, 2 },
				new Object[] { MAP, 3, "Zulu", 0, 1 }, new Object[] { MAP, 4, "Debug", 1, 0 },
				new Object[] { zoom, 1, 2, 0, 1, 3, 2 }, new Object[] { zoom, 1, 0, 0, 0, 0, 0 });

		// Zulu (1) comes first, then Alpha before Beta at 2, so the order follows sortIndex and
		// then name. Debug is left out when debug maps are excluded.
		assertEquals("[3, 2, 1]", ids(MapDBHelper.getMaps(false)).toString());
		assertEquals("[4, 3, 2, 1]", ids(MapDBHelper.getMaps(true)).toString());
		SparseArray<MapData> indexed = MapDBHelper.getMapsIndexed(true);
		assertEquals(4, indexed.size());
		assertEquals("Alpha", indexed.get(2).getName());
		// Without debug maps, id 4 is absent from the index.
		assertNull(MapDBHelper.getMapsIndexed(false).get(4));

		SparseArray<ZoomLevelIndex> levels = MapDBHelper.getZoomLevels(1);
		assertEquals(2, levels.size());
		// The bounds come back as Rect(left, top, right, bottom) from the row (0, 1, 3, 2), keyed
		// by the level column.
		assertEquals(new Rect(0, 1, 3, 2), levels.get(2).getTileBounds());
		assertEquals(new Rect(0, 0, 0, 0), levels.get(0).getTileBounds());
		// A map with no zoom rows gives null, not an empty array.
		assertNull(MapDBHelper.getZoomLevels(2));
	}

	@Test
	public void getMapReadsEveryColumn() throws Exception {
		// Positional values for all 33 columns in schema order.
		String full = "INSERT INTO Map VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Some of these values are 2.0, 0.5, -0.25 and 3.0 with 10.0 and 20.0, which feed the geo
		// matrix. The value 2 for start view mode reads back as POSITION with start position (100,
		// 50).
		useDatabase(new Object[] { full, 1, "Full", 1, 5, 2.5, 1, 1, 1, 30.0, 1, 2.0, 0.5, -0.25, 3.0, 10.0, 20.0, 4, -1, "B1",
						"e1", "e2", "e3", 1.5, "#11223344", "#0000FF80", 2, 2, 100.0, 50.0, "d1", "d2", "d3", 0.75 },
				new Object[] { "INSERT INTO Map (id, isGeoref, h11, h12, h21, h22, off1, off2, startViewMode, startViewPositionX, backgroundColor) "
						+ "VALUES (?, 0, 1, 0, 0, 1, 0, 0, ?, 100, ?)", 2, 1, "#123456" },
				new Object[] { "INSERT INTO Map (id, startViewMode, startViewPositionY) VALUES (?, ?, 50)", 3, 7 });

		MapData map = MapDBHelper.getMap(1);
		assertEquals("Full true 5 2.5 true true true 30.0 4 -1 B1 e1 e2 e3 1.5 2 POSITION d1 d2 d3 0.75",
				map.getName() + " " + map.isDebugMap() + " " + map.getSortIndex() + " " + map.getScale() + " "
				+ map.isBackgroundTileDisplayed() + " " + map.isSlideActive() + " " + map.isOriented() + " " + map.getAzimuth() + " "
				+ map.getTypeId() + " " + map.getFloor() + " " + map.getFloorName() + " " + map.getExtra1() + " " + map.getExtra2() + " "
				+ map.getExtra3() + " " + map.getFExtra1() + " " + map.getDefaultZoomLevel() + " " + map.getStartViewMode() + " "
				+ map.getDispExtra1() + " " + map.getDispExtra2() + " " + map.getDispExtra3() + " " + map.getDispFExtra1());
		// alpha cut from #RRGGBBAA
		assertEquals(Integer.valueOf(0xFF112233), map.getBackgroundColor());
		// The alpha byte 80 of "#0000FF80" is dropped and the colour comes back opaque.
		assertEquals(Integer.valueOf(0xFF0000FF), map.getZoneColor());
		assertEquals("100.0 50.0", map.getStartCenterPosition().x + " " + map.getStartCenterPosition().y);
		// x = 2 lon + 0.5 lat + 10, y = -0.25 lon + 3 lat + 20: (12.5, 22.75) is lon 1, lat 1
		PointD lonLat = map.getGeoMatrix().toLatLong(12.5, 22.75);
		// Inverting the matrix recovers lon 1, lat 1 within 1e-9.
		assertEquals(1, lonLat.x, 1e-9);
		assertEquals(1, lonLat.y, 1e-9);

		// isGeoref 0 gives no matrix even though the h and off columns are set.
		MapData partial = MapDBHelper.getMap(2);
		// Mode 1 reads as FIT_TO_SCREEN and gives no start position, despite startViewPositionX
		// being 100. No zone colour gives null.
		assertEquals("false null FIT_TO_SCREEN null null", partial.isGeoreferenced() + " " + partial.getGeoMatrix() + " "
				+ partial.getStartViewMode() + " " + partial.getStartCenterPosition() + " " + partial.getZoneColor());
		// A six-digit colour comes back opaque: "#123456" becomes 0xFF123456.
		assertEquals(Integer.valueOf(0xFF123456), partial.getBackgroundColor());
		MapData other = MapDBHelper.getMap(3);
		// Mode 7 reads as UNKNOWN. With only a Y position set, the start position is null.
		assertEquals("UNKNOWN null", other.getStartViewMode() + " " + other.getStartCenterPosition());
		// An unknown id gives null.
		assertNull(MapDBHelper.getMap(9));
	}

	@Test
	public void zoneAssociations() throws Exception {
		// The offsetX and offsetY values are 1 and -1. The posX and posY values give the zone
		// position.
		useDatabase(new Object[] { "INSERT INTO ZonePoi" + ASSOC, 2, 101, 20, "Kiosk", 1, -1, 250.0, 200.0, "x", 0.5 },
				new Object[] { "INSERT INTO ZonePoi" + ASSOC, 2, 102, 20, "Kiosk", 0, 0, 700, 250, null, null },
				new Object[] { "INSERT INTO ZonePoi" + ASSOC, 3, 101, 21, "Desk", 0, 0, 0, 0, null, null },
				new Object[] { "INSERT INTO ExternalZonePoi" + ASSOC, "EXT-1", 101, 20, "Ext", 0, 0, 1, 2, null, null },
				new Object[] { "INSERT INTO ZoneCategory" + ASSOC.replace("idPoi", "idCategory"), 7, 103, 20, "Cat", 0, 0, 3, 4, null, null },
				new Object[] { "INSERT INTO ZoneCategory" + ASSOC.replace("idPoi", "idCategory"), 8, 101, 20, "Cat8", 0, 0, 3, 4, null, null });

		List<ZonePoiAssoc> byZone = MapDBHelper.getPoiAssocFromZone(101, false);
		// Zone 101 has ZonePoi rows on maps 20 and 21, so both are returned.
		assertEquals(2, byZone.size());
		ZonePoiAssoc kiosk = byZone.get(0);
		assertEquals("2 null 101 20 Kiosk 250.0 200.0 1.0 -1.0 x 0.5", kiosk.getPoiID() + " " + kiosk.getPoiExtID() + " "
				+ kiosk.getZoneID() + " " + kiosk.getMapID() + " " + kiosk.getAssocName() + " " + kiosk.getZonePosition().getX() + " "
				+ kiosk.getZonePosition().getY() + " " + kiosk.getOffset().x + " " + kiosk.getOffset().y + " " + kiosk.getExtra1() + " "
				+ kiosk.getFExtra1());
		// A NULL fExtra1 stays null rather than becoming 0.
		assertNull(byZone.get(1).getFExtra1());

		ZonePoiAssoc external = MapDBHelper.getPoiAssocFromZone(101, true).get(0);
		// External rows carry no numeric POI id, reported as -1, plus their string id.
		assertEquals("-1 EXT-1", external.getPoiID() + " " + external.getPoiExtID());

		List<ZonePoiAssoc> byPoi = MapDBHelper.getZoneAssocFromPoi(2);
		assertEquals(2, byPoi.size());
		// POI 2's associations come back in insertion order, 101 then 102.
		assertEquals(102, byPoi.get(1).getZoneID());
		assertEquals(101, MapDBHelper.getZoneAssocFromExtPoi("EXT-1").get(0).getZoneID());
		// An unknown external id gives an empty list, not null.
		assertTrue(MapDBHelper.getZoneAssocFromExtPoi("EXT-9").isEmpty());

		ZoneCategoryAssoc category = MapDBHelper.getCategoryAssocFromZone(103, false).get(0);
		assertEquals("7 Cat", category.getCategoryID() + " " + category.getAssocName());
		assertEquals(101, MapDBHelper.getZoneAssocFromCategory(8).get(0).getZoneID());
		assertTrue(MapDBHelper.getZoneAssocFromCategory(9).isEmpty());
		assertTrue(MapDBHelper.getPoiAssocFromZone(104, false).isEmpty());
	}
}
