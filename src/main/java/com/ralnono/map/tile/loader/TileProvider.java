/*
 * Hands out tiles that fill in later, and lets the caller drop pending work or pause and resume
 * loading.
 */
package com.ralnono.map.tile.loader;

import com.ralnono.map.tile.MapTile;

public interface TileProvider {
	MapTile requestTile(int mapId, int zoom, int tileX, int tileY);

	void clear();

	void pause();

	void resume();
}
