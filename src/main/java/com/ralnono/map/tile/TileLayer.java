package com.ralnono.map.tile;

import android.graphics.Rect;

import java.util.List;

/**
 * The set of tiles covering a tile-coordinate area of one map at one zoom level.
 */
public class TileLayer {
	
	/**
	 * The map id.
	 */
	private int mapId;
	
	/**
	 * the zoom level
	 */
	private int zoomLevel;
	
	/**
	 * The bounds of layer
	 */
	private Rect bounds;
	
	/**
	 * List of tiles composing the map
	 */
	private List<MapTile> tiles;
	
	/**
	 * Constructor
	 * @param mapId
	 * @param zoomLevel
	 * @param bounds
	 * @param tiles
	 */
	public TileLayer(int mapId, int zoomLevel, Rect bounds, List<MapTile> tiles) {
		this.mapId = mapId;
		this.zoomLevel = zoomLevel;
		this.bounds = bounds;
		this.tiles = tiles;
	}
	
	/**
	 * Get the map id
	 * @return
	 */
	public int getMapId() {
		return mapId;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	public Rect getBounds() {
		return bounds;
	}
	
	public List<MapTile> getTiles() {
		return tiles;
	}
	
	/**
	 * Check if this layer differs from an old tile layer. 
	 * @param oldTileLayer
	 * @return true if it differs
	 */
	public boolean differsFrom(TileLayer oldTileLayer) {
		// Tiles are compared only by count, so two layers with the same area and the same number
		// of different tiles count as equal. oldTileLayer and both bounds must be non-null.
		if (mapId != oldTileLayer.mapId
				|| zoomLevel != oldTileLayer.zoomLevel
				|| !bounds.equals(oldTileLayer.bounds)
				|| tiles.size() != oldTileLayer.tiles.size()) {
			return true;
		}
		else {
			return false;
		}
	}
}
