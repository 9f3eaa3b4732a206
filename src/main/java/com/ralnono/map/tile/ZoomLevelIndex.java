/*
 * Holds one zoom level's tile bounds and derives its pixel extent, scale and center. It also
 * indexes GfxZone objects both by tile point and by ID. addZone writes to both indexes; getZonesAt
 * and getZonesById read them.
 */
package com.ralnono.map.tile;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.MapConstants;
import com.ralnono.map.render.GfxZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZoomLevelIndex {
	
	private HashMap<Point, List<GfxZone>> zonesByPoint;
	private SparseArray<GfxZone> zonesById;
	
	private int zoomLevel;
	private Rect tileBounds;
	private RectF pixelBounds;
	private float scale;
	private PointD center;
	
	public ZoomLevelIndex(int zoomLevel, Rect bounds) {
		this.zoomLevel = zoomLevel;
		this.tileBounds = bounds;
		
		// For example, zoomLevel 2 with a tile width of 256 gives a scale of 64.
		scale = (float) (MapConstants.TILE_WIDTH / Math.pow(2, zoomLevel));
		// Right and bottom are inclusive tile indices, so adding 1 reaches the far edge. Tiles
		// 0..3 at scale 64 give pixels 0..256.
		pixelBounds = new RectF(tileBounds.left * scale,
				tileBounds.top * scale,
				(tileBounds.right + 1) * scale,
				(tileBounds.bottom + 1) * scale);
		center = new PointD(pixelBounds.centerX(), pixelBounds.centerY());
		
		zonesByPoint = new HashMap<Point, List<GfxZone>>(1);
		zonesById = new SparseArray<GfxZone>();
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public Rect getTileBounds() {
		return tileBounds;
	}
	public RectF getPixelBounds() {
		return pixelBounds;
	}
	
	public float getScale() {
		return scale;
	}
	
	public PointD getCenter() {
		return center;
	}
	
	public void addZone(Point point, GfxZone zone) {
		List<GfxZone> zones;
		if (zonesByPoint.containsKey(point)) {
			zones = zonesByPoint.get(point);
		}
		else {
			zones = new ArrayList<GfxZone>(1);
			zonesByPoint.put(point, zones);
		}
		// A point can list several zones. If an ID is added twice, zonesById keeps only the later
		// zone while the point lists keep both.
		zones.add(zone);
		zonesById.put(zone.getID(), zone);
	}
	
	public List<GfxZone> getZonesAt(int x, int y) {
		// Returns null, not an empty list, for a point with no zones. Point compares by x and y,
		// so a fresh key matches.
		return zonesByPoint.get(new Point(x, y));
	}
	
	public SparseArray<GfxZone> getZonesById() {
		return zonesById;
	}
	

}
