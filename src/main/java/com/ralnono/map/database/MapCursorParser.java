/*
 * Turns rows of an Android Cursor into map entities: zone/POI and zone/category associations,
 * zoom-level bounds, and map descriptions. Each list reader reads the row the cursor is on, then
 * advances with moveToNext until the rows run out. Callers must therefore call moveToFirst and
 * check its result before calling in. The caller keeps ownership of the cursor and closes it
 * afterwards. Nullable numeric columns are tested with isNull and mapped to null boxed values, so
 * a SQL NULL stays distinct from zero.
 */
package com.ralnono.map.database;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.entities.ViewMode;
import com.ralnono.map.entities.ZoneCategoryAssoc;
import com.ralnono.map.entities.ZonePoiAssoc;
import com.ralnono.map.tile.ZoomLevelIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static readers and keeps no state. It is package-private, so only code in this
 * package calls it.
 */
class MapCursorParser {

	/**
	 * Returns a list of ZonePoiAssoc read from a cursor
	 * @param cursor can be iterated and has to be closed after call of this function
	 * @param forExternalPoi true for reading an ExternalZonePoiTable (else classic ZonePoiTable)  
	 */
	public static List<ZonePoiAssoc> readZonePoiAssocs(Cursor cursor, boolean forExternalPoi){
		// The capacity is the cursor's full row count. The loop reads from the current position,
		// so it covers every row only when the caller has already moved to the first row.
		List<ZonePoiAssoc> list = new ArrayList<ZonePoiAssoc>(cursor.getCount());
		// Indexes are resolved by name once, before the loop. A missing column throws
		// IllegalArgumentException before any row is read, and this method does not catch it.
		int idPoiCol = cursor.getColumnIndexOrThrow("idPoi");
		int idZoneCol = cursor.getColumnIndexOrThrow("idZone");
		int idMapCol = cursor.getColumnIndexOrThrow("mapId");
		int dispLabelCol = cursor.getColumnIndexOrThrow("dispLabel");
		int offXCol = cursor.getColumnIndexOrThrow("offsetX");
		int offYCol = cursor.getColumnIndexOrThrow("offsetY");
		int xCol = cursor.getColumnIndexOrThrow("posX");
		int yCol = cursor.getColumnIndexOrThrow("posY");
		int extra1Col = cursor.getColumnIndexOrThrow("extra1");
		int extra2Col = cursor.getColumnIndexOrThrow("extra2");
		int extra3Col = cursor.getColumnIndexOrThrow("extra3");
		int fExtra1Col = cursor.getColumnIndexOrThrow("fExtra1");
		// A do-while reads the current row before moving. A cursor that is not on a valid row
		// would fail on the first get call, which is why callers check moveToFirst before calling
		// in.
		do {
			// External tables key the POI by a string, so the int id becomes -1 and the string id
			// is read from the same idPoi column. For the classic table the string id is null.
			int id = forExternalPoi ? -1 : cursor.getInt(idPoiCol);
			String extId = forExternalPoi ? cursor.getString(idPoiCol) : null;
			PointD pos = new PointD(cursor.getDouble(xCol), cursor.getDouble(yCol));
			PointF offset = new PointF(cursor.getFloat(offXCol), cursor.getFloat(offYCol));
			ZonePoiAssoc zonePoi = new ZonePoiAssoc(cursor.getInt(idZoneCol), cursor.getString(dispLabelCol), id, extId, cursor.getInt(idMapCol), pos, offset);
			
			String sExtra1 = cursor.getString(extra1Col);
			String sExtra2 = cursor.getString(extra2Col);
			String sExtra3 = cursor.getString(extra3Col);
			// A boxed Float is used because getFloat alone cannot report a NULL cell; a NULL
			// fExtra1 reaches setExtras as null rather than 0.
			Float fExtra1 = null;
			if (!cursor.isNull(fExtra1Col)) {
				fExtra1 = cursor.getFloat(fExtra1Col);
			}
			zonePoi.setExtras(sExtra1, sExtra2, sExtra3, fExtra1);
						
			list.add(zonePoi);
		} while (cursor.moveToNext());
		return list;
	}
	
	public static List<ZoneCategoryAssoc> readZoneCategoryAssocs(Cursor cursor){
		List<ZoneCategoryAssoc> list = new ArrayList<ZoneCategoryAssoc>(cursor.getCount());
		int idCategoryCol = cursor.getColumnIndexOrThrow("idCategory");
		int idZoneCol = cursor.getColumnIndexOrThrow("idZone");
		int idMapCol = cursor.getColumnIndexOrThrow("mapId");
		int dispLabelCol = cursor.getColumnIndexOrThrow("dispLabel");
		int offXCol = cursor.getColumnIndexOrThrow("offsetX");
		int offYCol = cursor.getColumnIndexOrThrow("offsetY");
		int xCol = cursor.getColumnIndexOrThrow("posX");
		int yCol = cursor.getColumnIndexOrThrow("posY");
		int extra1Col = cursor.getColumnIndexOrThrow("extra1");
		int extra2Col = cursor.getColumnIndexOrThrow("extra2");
		int extra3Col = cursor.getColumnIndexOrThrow("extra3");
		int fExtra1Col = cursor.getColumnIndexOrThrow("fExtra1");
		do {
			// Category rows have only an integer id, so extId is null for every row read here.
			int id = cursor.getInt(idCategoryCol);
			String extId = null;
			PointD pos = new PointD(cursor.getDouble(xCol), cursor.getDouble(yCol));
			PointF offset = new PointF(cursor.getFloat(offXCol), cursor.getFloat(offYCol));
			ZoneCategoryAssoc zoneCat = new ZoneCategoryAssoc(cursor.getInt(idZoneCol), cursor.getString(dispLabelCol), id, extId, cursor.getInt(idMapCol), pos, offset);
			
			String sExtra1 = cursor.getString(extra1Col);
			String sExtra2 = cursor.getString(extra2Col);
			String sExtra3 = cursor.getString(extra3Col);
			Float fExtra1 = null;
			if (!cursor.isNull(fExtra1Col)) {
				fExtra1 = cursor.getFloat(fExtra1Col);
			}
			zoneCat.setExtras(sExtra1, sExtra2, sExtra3, fExtra1);
						
			list.add(zoneCat);
		} while (cursor.moveToNext());
		return list;
	}
	
	/**
	 * Reads the current row's level and rectangle and stores them keyed by level, returning the
	 * same array instance it was given. SparseArray.append is fastest when keys arrive in
	 * increasing order (0, 1, 2…). A smaller or repeated key falls back to put, so a duplicate
	 * level replaces the earlier entry. A missing column prints the stack trace and leaves the
	 * array unchanged.
	 */
	public static SparseArray<ZoomLevelIndex> appendZoomLevel(Cursor cursor, SparseArray<ZoomLevelIndex>  levels){
		try	{
			int zoomLevel = cursor.getInt(cursor.getColumnIndexOrThrow("level"));
			int left = cursor.getInt(cursor.getColumnIndexOrThrow("left"));
			int top = cursor.getInt(cursor.getColumnIndexOrThrow("top"));
			int right = cursor.getInt(cursor.getColumnIndexOrThrow("right"));
			int bottom = cursor.getInt(cursor.getColumnIndexOrThrow("bottom"));
			levels.append(zoomLevel, new ZoomLevelIndex(zoomLevel, new Rect(left, top, right, bottom)));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		return levels;
	}
	
	/**
	 * Reads only the row the cursor is on and builds a MapData from it. Color and optional
	 * settings are applied through setters after construction. Optional settings are skipped when
	 * their flag or column is NULL, so the map keeps whatever defaults MapData has.
	 */
	public static MapData readMapData(final Cursor cursor){
		int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("dispName"));
		// Flags are stored as integers, and only the exact value 1 counts as true; 0, 2 or NULL
		// all give false.
		boolean debug = cursor.getInt(cursor.getColumnIndexOrThrow("isDebugMap")) == 1;
		int sort = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
		float scale = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));
		boolean displayBackgroundTile = cursor.getInt(cursor.getColumnIndexOrThrow("displayBackgroundTile")) == 1;
		boolean isMapSlideActive = cursor.getInt(cursor.getColumnIndexOrThrow("isMapSlideActive")) == 1;
		MapData map = new MapData(id, name, debug, sort, scale, null, displayBackgroundTile, isMapSlideActive);
		boolean hasAzimuth = cursor.getInt(cursor.getColumnIndexOrThrow("isOriented")) == 1;
		// The azimuth column is read only when isOriented is 1; otherwise setAzimuth is never
		// called.
		if (hasAzimuth) {
			map.setAzimuth(cursor.getFloat(cursor.getColumnIndexOrThrow("azimuth")));
		}
		boolean isGeoref = cursor.getInt(cursor.getColumnIndexOrThrow("isGeoref")) == 1;
		if (isGeoref) {
			// The six georeference values (h11, h12, h21, h22, off1, off2) are read only when
			// isGeoref is 1. They are passed in that order as four matrix terms followed by two
			// offsets.
			map.setGeoMatrix(cursor.getDouble(cursor.getColumnIndexOrThrow("h11")), 
					cursor.getDouble(cursor.getColumnIndexOrThrow("h12")), 
					cursor.getDouble(cursor.getColumnIndexOrThrow("h21")), 
					cursor.getDouble(cursor.getColumnIndexOrThrow("h22")), 
					cursor.getDouble(cursor.getColumnIndexOrThrow("off1")), 
					cursor.getDouble(cursor.getColumnIndexOrThrow("off2")));
		}
		
		int typeCol = cursor.getColumnIndexOrThrow("mapTypeId");
		if (!cursor.isNull(typeCol)) {
			map.setTypeId(cursor.getInt(typeCol));
		}
		int floorCol = cursor.getColumnIndexOrThrow("floor");
		if (!cursor.isNull(floorCol)) {
			map.setFloor(cursor.getInt(floorCol));
		}
		String floorName = cursor.getString(cursor.getColumnIndexOrThrow("floorName"));
		map.setFloorName(floorName);
		
		String sExtra1 = cursor.getString(cursor.getColumnIndexOrThrow("extra1"));
		String sExtra2 = cursor.getString(cursor.getColumnIndexOrThrow("extra2"));
		String sExtra3 = cursor.getString(cursor.getColumnIndexOrThrow("extra3"));
		Float fExtra1 = null;
		int colExtra1 = cursor.getColumnIndexOrThrow("fExtra1");
		if (!cursor.isNull(colExtra1)) {
			fExtra1 = cursor.getFloat(colExtra1);
		}
		map.setExtras(sExtra1, sExtra2, sExtra3, fExtra1);
		
		String sBgColor = cursor.getString(cursor.getColumnIndexOrThrow("backgroundColor"));
		final int DEFAULT_COLOR = -1;
		int color = DEFAULT_COLOR;
		if (sBgColor != null) {
			try {
				// A 9-character value keeps '#' and the first six hex digits. For example
				// '#11223344' becomes '#112233', which parseColor reads as an opaque color.
				if (sBgColor.length() == 9) {
					sBgColor = sBgColor.substring(0, 7); // get rid of alpha
				}
				// An empty string still calls setBackgroundColor, with DEFAULT_COLOR. A NULL
				// column skips the setter entirely. A malformed string makes parseColor throw, and
				// the catch below logs it and skips the setter.
				color = sBgColor.length() > 0 ? Color.parseColor(sBgColor) : DEFAULT_COLOR;
				map.setBackgroundColor(color);
			} catch (IllegalArgumentException e) {
				Log.d("database", "Unable to parse map background color", e);
			}
		}
		
		String sZoneBorderColor = cursor.getString(cursor.getColumnIndexOrThrow("zoneBorderColor"));
		// Unlike the background color, a NULL or empty zone border color skips setZoneColor
		// entirely. The color variable from the background step is reused and overwritten here.
		if (sZoneBorderColor != null && sZoneBorderColor.length() > 0) {
			try {
				if (sZoneBorderColor.length() == 9) {
					sZoneBorderColor = sZoneBorderColor.substring(0, 7); // get rid of alpha
				}
				color = sZoneBorderColor.length() > 0 ? Color.parseColor(sZoneBorderColor) : DEFAULT_COLOR;
				map.setZoneColor(color);
			} catch (IllegalArgumentException e) {
				Log.d("database", "Unable to parse zone color", e);
			}
		}
		
		int defaultZoomLevelCol = cursor.getColumnIndexOrThrow("defaultZoomLevel");
		if (!cursor.isNull(defaultZoomLevelCol)) {
			map.setDefaultZoomLevel(cursor.getInt(defaultZoomLevelCol));
		}
		
		// default view mode and position
		map.setStartViewMode(ViewMode.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("startViewMode"))));
		// The start center is set only when both coordinates are non-null. A single non-null
		// coordinate is dropped.
		Double startCenterX = null;
		Double startCenterY = null;
		int startCenterXCol = cursor.getColumnIndexOrThrow("startViewPositionX");
		if (!cursor.isNull(startCenterXCol)) {
			startCenterX = cursor.getDouble(startCenterXCol);
		}
		int startCenterYCol = cursor.getColumnIndexOrThrow("startViewPositionY");
		if (!cursor.isNull(startCenterYCol)) {
			startCenterY = cursor.getDouble(startCenterYCol);
		}
		if (startCenterX != null && startCenterY != null) {
			map.setStartCenterPosition(new PointD(startCenterX, startCenterY));
		}
		
		String sDispExtra1 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra1"));
		String sDispExtra2 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra2"));
		String sDispExtra3 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra3"));
		Float dispFExtra1 = null;
		int colDispFExtra1 = cursor.getColumnIndexOrThrow("dispFExtra1");
		if (!cursor.isNull(colDispFExtra1)) {
			dispFExtra1 = cursor.getFloat(colDispFExtra1);
		}
		map.setDispExtras(sDispExtra1, sDispExtra2, sDispExtra3, dispFExtra1);
		
		return map;
	}
	
	/**
	 * Parses every row from the current position, which must be the first row. Any
	 * IllegalArgumentException, such as a missing column, stops the loop and returns the maps
	 * parsed so far. Column lookups fail on the first row, so a missing column yields an empty
	 * list rather than an exception.
	 */
	public static ArrayList<MapData> readMapList(final Cursor cursor){
		ArrayList<MapData> maps = new ArrayList<MapData>(cursor.getCount());
		try {
			do {
				MapData map = readMapData(cursor);
				if (map != null) {
					maps.add(map);
				}
			} while (cursor.moveToNext());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		return maps;
	}
}
