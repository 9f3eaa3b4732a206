/*
 * Gives static, lazily created access to the map-data SQLite database that lives under the MAPDATA
 * package directory. Every query follows the same sequence: take the helper lock, fetch the
 * database, and run the query only if the database is open. The lock is released in finally, and
 * MapCursorParser then turns the cursor into entities outside the lock before the cursor is
 * closed. If lock is interrupted, or the database is null or closed, the result keeps its initial
 * value: -1, null or an empty list, depending on the method.
 */
package com.ralnono.map.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralnono.common.database.BaseDBHelper;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.entities.ZoneCategoryAssoc;
import com.ralnono.map.entities.ZonePoiAssoc;
import com.ralnono.map.tile.ZoomLevelIndex;

import java.util.ArrayList;
import java.util.List;

public class MapDBHelper extends BaseDBHelper {
	
	/**
	 * The first getInstance call builds the helper, which computes its path, and registers it with
	 * InitProvider under the MAPDATA directory name. Later calls return the same object.
	 */
	private static MapDBHelper instance = null;
	public static MapDBHelper getInstance() {
		if (instance == null) {
			instance = new MapDBHelper();
			InitProvider.getInstance().registerDBHelper(instance, EPackageType.MAPDATA.getDirName());
		}
		return instance;
	}
	private MapDBHelper() {
		setDBPath();
	}
	
	@Override
	public void setDBPath() {
		// A data directory "/d" gives the path "/d/<MAPDATA dir name>/ralnono.db".
		mDBPath = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.MAPDATA.getDirName() + "/" + "ralnono.db";
	}
	//------------------------------------------------------------------------------
	//------------------- DB Requests
	//------------------------------------------------------------------------------
	public static synchronized int getMapRootId() {
		int mapId = -1;
		Cursor cursor = null;
		BaseDBHelper helper = getInstance();
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.query("Site", new String[] { "mapRootId" }, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					mapId = cursor.getInt(cursor.getColumnIndexOrThrow("mapRootId"));					
				}
			}
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally{
			helper.unlock();
		}
		if ((cursor != null) && (!cursor.isClosed())){
            cursor.close();
        }
		return mapId;
	}
	/**
	 * 
	 * @param mapId
	 * @return the MapData if any
	 */
	public static MapData getMap(int mapId) {
		MapData map = null;
		Cursor cursor = null;
		final BaseDBHelper helper = getInstance();
		// Only the first matching row is parsed. If no map has this id, the method returns null.
		String req = "SELECT * FROM Map WHERE id=" + mapId; 
		try	{
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.rawQuery(req, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if (cursor != null && cursor.moveToFirst()) {
			map = MapCursorParser.readMapData(cursor);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return map;
	}
	
	/**
	 * 
	 * @param retrieveDebug include maps where debug is set to true
	 * @return the list of maps (sort Index ASC, dispName ASC)
	 */
	public static ArrayList<MapData> getMaps(final boolean retrieveDebug) {
		ArrayList<MapData> list = new ArrayList<MapData>(0);
		Cursor cursor = null;
		final BaseDBHelper helper = getInstance();
		// The trailing space matters: with retrieveDebug false the query becomes "SELECT * FROM
		// Map WHERE isDebugMap=0 ORDER BY …", and with true it becomes "SELECT * FROM Map ORDER BY
		// …".
		final String where = retrieveDebug ? "" : "WHERE isDebugMap=0 ";
		final String req = "SELECT * FROM Map " + where + "ORDER BY sortIndex ASC, dispName ASC";
		try	{
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.rawQuery(req, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		// When no rows match, the zero-capacity list is returned, so callers get an empty list,
		// never null.
		if (cursor != null && cursor.moveToFirst()) {
			list = MapCursorParser.readMapList(cursor);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return list;
	}

	/**
	 * @see #getMaps(boolean)
	 * @param retrieveDebug
	 * @return a SparseArray version of getMaps(boolean)
	 */
	public static SparseArray<MapData> getMapsIndexed(final boolean retrieveDebug) {
		// Entries are keyed by map id, so SparseArray orders them by id, and the
		// sortIndex/dispName order from getMaps is lost. If two maps share an id, the later one in
		// that order wins.
		final ArrayList<MapData> maps = getMaps(retrieveDebug);
		SparseArray<MapData> array = new SparseArray<MapData>(maps.size());
		for (MapData map : maps) {
			array.put(map.getId(), map);
		}
		return array;
	}

	/**
	 * 
	 * @param mapId
	 * @return the list of ZoomLevels for the map (can be null)
	 */
	public static SparseArray<ZoomLevelIndex> getZoomLevels(int mapId){
		// Unlike the list queries, this returns null when the map has no Zoom rows or the query
		// cannot run, so callers must test for null.
		SparseArray<ZoomLevelIndex>  levels = null;
		Cursor cursor = null;
		final BaseDBHelper helper = getInstance();
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.query("Zoom", null, "mapId=" + mapId, null, null, null, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if ((cursor != null) && cursor.moveToFirst()) {
			// The column count is only an initial capacity; the array grows as appendZoomLevel
			// adds one entry per row.
			levels = new SparseArray<ZoomLevelIndex>(cursor.getColumnCount());
			do {
				levels = MapCursorParser.appendZoomLevel(cursor, levels);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return levels;
	}

	/**
	 * @param zoneId
	 * @param forExternalPoi => true to retrieve external associations, false for classic one 
	 * @return the list of all ZonePoiAssoc from a zone
	 */
	public static List<ZonePoiAssoc> getPoiAssocFromZone(int zoneId, boolean forExternalPoi){
		List<ZonePoiAssoc> list = new ArrayList<ZonePoiAssoc>(0);
		Cursor cursor = null;
		final BaseDBHelper helper = getInstance();
		// The table choice must match the flag passed to the parser, which reads idPoi as a string
		// for ExternalZonePoi and as an int for ZonePoi.
		String table = forExternalPoi ? "ExternalZonePoi" : "ZonePoi";
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.query(table, null, "idZone=" + zoneId, null, null, null, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if (cursor != null && cursor.moveToFirst()) {
			list = MapCursorParser.readZonePoiAssocs(cursor, forExternalPoi);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return list;
	}

	/**
	 * @see #getPoiAssocFromZone(int, boolean)
	 * @param poiId
	 * @return the list of all ZonePoiAssoc from a poi
	 */
	public static List<ZonePoiAssoc> getZoneAssocFromPoi(int poiId) {
		// Searches the classic ZonePoi table by integer POI id, with no string id.
		return queryZoneAssocsByPoi(poiId, null, false);
	}

	/**
	 * @see #getPoiAssocFromZone(int, boolean)
	 * @param extPoiId
	 * @return the list of all external ZonePoiAssoc from a poi
	 */
	public static List<ZonePoiAssoc> getZoneAssocFromExtPoi(String extPoiId) {
		// Searches ExternalZonePoi by string id. The -1 int id is not used in the query when
		// forExternalPoi is true.
		return queryZoneAssocsByPoi(-1, extPoiId, true);
	}

	/**
	 * Method to access ZonePoiTable or ExternalZonePoiTable
	 * If forExternalPoi is true extPoiId has to be not null
	 * else poiId has to be positive
	 */
	private static List<ZonePoiAssoc> queryZoneAssocsByPoi(int poiId, String extPoiId, boolean forExternalPoi) {
		List<ZonePoiAssoc> result = new ArrayList<ZonePoiAssoc>(0);
		Cursor cursor = null;
		final MapDBHelper helper = getInstance();
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				String table = forExternalPoi ? "ExternalZonePoi" : "ZonePoi";
				// The id is bound as a "?" argument through String.valueOf; for example poiId 42
				// becomes "42". extPoiId must be non-null, as the method's own comment requires.
				Object idPoi = forExternalPoi ? extPoiId : poiId;
				cursor = db.query(table, null, "idPoi=?", new String[] { String.valueOf(idPoi) }, null, null, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if (cursor != null && cursor.moveToFirst()) {
			result = MapCursorParser.readZonePoiAssocs(cursor, forExternalPoi);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return result;
	}

	/**
	 * @param zoneId
	 * @param isExternalCategory
	 * @return the list of all ZoneCategoryAssoc from a zone
	 */
	public static List<ZoneCategoryAssoc> getCategoryAssocFromZone(int zoneId, boolean isExternalCategory){
		List<ZoneCategoryAssoc> list = new ArrayList<ZoneCategoryAssoc>(0);
		Cursor cursor = null;
		final BaseDBHelper helper = getInstance();
		// The same ZoneCategory table is read whatever value isExternalCategory has.
		String table = "ZoneCategory";
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				cursor = db.query(table, null, "idZone=" + zoneId, null, null, null, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if (cursor != null && cursor.moveToFirst()) {
			list = MapCursorParser.readZoneCategoryAssocs(cursor);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return list;
	}

	/**
	 * @see #getCategoryAssocFromZone(int, boolean)
	 * @param categoryId
	 * @return the list of all ZoneCategoryAssoc from a category
	 */
	public static List<ZoneCategoryAssoc> getZoneAssocFromCategory(int categoryId) {
		return queryZoneAssocsByCategory(categoryId, null);
	}

	/**
	 * Method to access ZoneCategoryTable by category id
	 */
	private static List<ZoneCategoryAssoc> queryZoneAssocsByCategory(int categoryId, String extCategoryId) {
		List<ZoneCategoryAssoc> result = new ArrayList<ZoneCategoryAssoc>(0);
		Cursor cursor = null;
		final MapDBHelper helper = getInstance();
		try {
			helper.lock();
			SQLiteDatabase db = helper.getDB();
			if (db != null && db.isOpen()) {
				String table = "ZoneCategory";
				// The id is wrapped in quotes, so categoryId 42 produces the selection
				// idCategory='42'.
				String idCategory = "'" + categoryId + "'";
				cursor = db.query(table, null, "idCategory=" + idCategory, null, null, null, null);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			helper.unlock();
		}
		if (cursor != null && cursor.moveToFirst()) {
			result = MapCursorParser.readZoneCategoryAssocs(cursor);
		}
		if ((cursor != null) && (!cursor.isClosed())){
			cursor.close();
		}
		return result;
	}
}
