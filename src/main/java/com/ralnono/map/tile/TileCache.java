/*
 * Keeps MapTile objects in a singleton ObjectCache keyed by string, plus one extra key and tile
 * slot held outside the bounded map. get answers from that slot first and falls back to the map.
 * recycleAll recycles the bitmaps of every tile in the map and in the slot, then empties both. An
 * untyped put is routed to putTile.
 */
package com.ralnono.map.tile;

import android.graphics.Bitmap;

import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.ObjectCache;
import com.ralnono.map.MapConstants;

import java.util.Map;

public class TileCache extends ObjectCache<String, MapTile> {
	
	public static final String TAG = "RALNONO_MAP_API_TILE_CACHE";
	
	private static TileCache instance = null;
	
	private String lastKey = null;
	private MapTile lastTile = null;

	public static TileCache getInstance() {
		if (instance == null) {
			instance = new TileCache(MapConstants.TILE_CACHE_SIZE);
		}
		
		return instance;
	}

	private TileCache(int cacheSize) {
		super(cacheSize);
	}
	
	/**
	 * The slot sits beside the bounded map, so a tile stored here does not count against
	 * TILE_CACHE_SIZE and is not evicted with the map's entries; recycleAll clears it.
	 */
	public void setLastEntry(String key, MapTile tile) {
		lastKey = key;
		lastTile = tile;
	}

	@Override
	public synchronized MapTile get(String key) {
		MapTile tile;
		// A key stored with setLastEntry is answered from the slot even if the map holds the same
		// key.
		if (key.equals(lastKey))
		{
			tile = lastTile;
		} else {
			tile = super.get(key);
			Log.d(TAG, tile == null ? "Tile is null in cache" : "Tile was in cache");
		}
		return tile;
	}

	public synchronized void putTile(String key, MapTile tile) {
		super.put(key, tile);
		Log.d(TAG, this.size() + "/" + MapConstants.TILE_CACHE_SIZE + "entries used in cache");
	}

	@Override
	public synchronized void recycleAll() {
		
		for (MapTile tile : map.values())
		{
			// setBitmap(null) makes hasBitmap false on any tile still referenced elsewhere.
			if (tile.getBitmap() != null)
			{
				tile.getBitmap().recycle();
				tile.setBitmap(null);
			}
		}
		super.recycleAll();
		
		lastKey = null;
		
		if (lastTile != null) {	
			
			if (lastTile.getBitmap() != null) {
				lastTile.getBitmap().recycle();
			}
			lastTile.setBitmap(null);
			lastTile = null;
		}
		
	}

	/**
	 * Recycle a cache entry.
	 * @param entry
	 */
	protected void recycleEntry(Map.Entry<String, MapTile> entry) {
		// Unlike recycleAll, this leaves the tile pointing at the recycled bitmap; MapTile.draw
		// checks isRecycled before drawing.
		Bitmap bitmap = entry.getValue().getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	@Override
	public void put(Object key, Object value) {
		// A key or value of another type throws ClassCastException here.
		putTile((String)key, (MapTile)value);
	}

}
