/*
 * The loader stores maps, the root map id and zones through the setters; getMap then looks a map
 * up by its id.
 */
package com.ralnono.common;

import android.util.SparseArray;

/**
 * Receives what the map loader reads and serves the maps back by id.
 */
public interface MapLoadTarget {
	public void setMaps(SparseArray<? extends IMapData> maps);

	public void setMapRoot(int mapId);

	public void setZones(SparseArray<? extends IZone> zones);

	public IMapData getMap(int mapId);
}
