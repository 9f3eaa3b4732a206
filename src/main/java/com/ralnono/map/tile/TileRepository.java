package com.ralnono.map.tile;

import android.graphics.Rect;

import com.ralnono.common.MapLoadTarget;
import com.ralnono.common.utils.Log;
import com.ralnono.map.MapConstants;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.tile.loader.AsyncTileProvider;
import com.ralnono.map.tile.loader.TileListener;
import com.ralnono.map.tile.loader.TileLoader;
import com.ralnono.map.tile.loader.TileProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds tile layers from the shared TileCache and requests missing tiles from an asynchronous
 * provider. Nothing is requested until resume is called.
 */
public class TileRepository implements TileListener {
	
	public static final String TAG = "RALNONO_MAP_API_TILE_REPOSITORY";
	
	private TileCache cache;
	private TileProvider tileProvider;
	
	private volatile boolean enabled = false;

	public TileRepository(MapLoadTarget mapProvider, TileLoader tileLoader) {
		this.tileProvider = new AsyncTileProvider(mapProvider, tileLoader, this);
		this.cache = TileCache.getInstance();
	}
	
	public TileLayer getTileLayer(MapData map, int zoomLevel, Rect area, boolean fromNetwork,
			TileLayer tileLayer) {
		TileLayer layer = null;
		//Check if map Exists and zoom level is not null
		if (map != null && map.getZoomLevel(zoomLevel) != null) {
			Rect bounds = map.getTileBounds(zoomLevel);
			if (bounds != null) {
				int minX, minY;
				int maxX, maxY;
				int tileSize = MapConstants.TILE_WIDTH;
				
				Rect currentArea = new Rect();

				// The area is in pixels; dividing by the tile size gives tile indices, clamped to
				// the map's bounds. For example, pixels 300..700 give tiles 1..2. Right and bottom
				// are inclusive.
				minX = Math.max(bounds.left, area.left / tileSize);
				minY = Math.max(bounds.top, area.top / tileSize);
				maxX = Math.min(bounds.right, area.right / tileSize);
				maxY = Math.min(bounds.bottom, area.bottom / tileSize);
				
				currentArea.set(minX, minY, maxX, maxY);
				Log.d(TAG, "Getting TileLayer with values (" + minX + ", " + minY + ", " + maxX + ", " + maxY + ") for zoomLevel = " + zoomLevel);
				// The previous layer is reused when the map, zoom level and tile area match, and the
				// cache still holds its tiles.
				if (tileLayer == null || map.getId() != tileLayer.getMapId() || zoomLevel != tileLayer.getZoomLevel()
						|| !currentArea.equals(tileLayer.getBounds()) || !isCached(tileLayer)) {
					//Compute list of tiles
					MapTile tile;
					List<MapTile> tiles = new ArrayList<MapTile>();
					for (int y = minY; y <= maxY; y++)
					{
						for (int x = minX; x <= maxX; x++)
						{
							tile = getTile(map.getId(), zoomLevel, x, y, fromNetwork);
							if (tile != null) {
								tiles.add(tile);
							}
						}
					}
					//End compute list of tiles
					layer = new TileLayer(map.getId(), zoomLevel, currentArea, tiles);
				}
				else {
					layer = tileLayer;
				}
			}
		}
		// Never returns null: an unknown map or zoom level gives an empty layer with map id -1.
		if (layer == null) {
			List<MapTile> tiles = new ArrayList<MapTile>();
			Rect currentArea = new Rect();
			layer = new TileLayer(-1, zoomLevel, currentArea, tiles);
		}
		
		
		return layer;
	}
	
	/**
	 * Whether the cache still holds every tile of the layer. A tile that it dropped, on a pause, a
	 * full memory or by age, had its bitmap recycled.
	 */
	private boolean isCached(TileLayer layer) {
		for (MapTile tile : layer.getTiles()) {
			if (cache.get(tile.getMapID() + "_" + tile.getZoomLevel() + "_" + tile.getOrigin().x + "_" + tile.getOrigin().y) != tile) {
				return false;
			}
		}
		return true;
	}
	
	public MapTile getTile(int mapID, int zoom, int x, int y, boolean load) {
		MapTile tile;
		// For example, map 3, zoom 2 and tile (5,7) give the key "3_2_5_7".
		String tileName = mapID+"_"+zoom+"_"+x+"_"+y;
		
		tile = cache.get(tileName);
		
		//If tile does not exists and repository enabled
		if (enabled) {
			// A tile is requested again when it is absent, or when it is loaded but its bitmap was
			// cleared. While disabled, only what the cache already holds is returned, possibly
			// null.
			if (tile == null || (tile.isLoaded() && !tile.hasBitmap()))
			{
				if (load)
				{
					tile = tileProvider.requestTile(mapID, zoom, x, y);

					// Zoom 0 tiles go into the single extra slot. They take no cache capacity and
					// replace the previous occupant.
					if (zoom == 0) {
						cache.setLastEntry(tileName, tile);
					}
					else {
						cache.putTile(tileName, tile);
					}
				}
			}
		}
		return tile;
	}
	
	public void clearCache() {
		if (cache != null) {
			cache.recycleAll();
		}
	}
	
	public void pause() {
		// Disabling first stops getTile from requesting tiles while the cache is being cleared.
		enabled = false;
		if (tileProvider != null) {
			tileProvider.pause();
		}
		clearCache();
	}
	
	public void resume() {
		tileProvider.resume();
		enabled = true;
	}

	@Override
	public void onTileLoaded(MapTile tile) {
		
	}

	@Override
	public void onMemoryFull() {
		// Under memory pressure every cached bitmap is recycled.
		clearCache();
	}
	
}
