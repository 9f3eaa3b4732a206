/*
 * Callbacks from a tile provider: one when a tile has been filled, and one when loading hits
 * OutOfMemoryError.
 */
package com.ralnono.map.tile.loader;

import com.ralnono.map.tile.MapTile;

public interface TileListener {
	void onTileLoaded(MapTile tile);

	void onMemoryFull();
}
