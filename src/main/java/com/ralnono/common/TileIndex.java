/*
 * A mutable holder that addresses one tile by map id, x, y and zoom; it defines no equality of its
 * own.
 */
package com.ralnono.common;

/**
 * Address of one tile: its map, its coordinates and its zoom level.
 */
public class TileIndex {
	public int mapId;
	public int x;
	public int y;
	public int zoom;

	public TileIndex(int mapId, int x, int y, int zoom) {
		this.mapId = mapId;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}
}
