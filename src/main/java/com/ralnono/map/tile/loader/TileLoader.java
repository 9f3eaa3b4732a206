/*
 * Loads one tile by map, zoom and tile coordinates, either as a MapTile, as a decoded Bitmap or as
 * raw encoded bytes; the shown implementations return null on failure.
 */
package com.ralnono.map.tile.loader;

import android.graphics.Bitmap;

import com.ralnono.map.tile.MapTile;

public interface TileLoader {
	MapTile loadTile(int mapId, int zoom, int tileX, int tileY);

	Bitmap loadBitmap(int mapId, int zoom, int tileX, int tileY);
	
	byte[] loadBytes(int mapId, int zoom, int tileX, int tileY);
}
