/*
 * Fetches tiles over the network from the maps URL given by InitProvider, followed by the
 * MapConstants tile path. loadTile wraps the loadBitmap result in a new MapTile, while loadBytes
 * returns the raw response. I/O errors are logged and give null, as does a negative zoom; this
 * loader has no fallback of its own.
 */
package com.ralnono.map.tile.loader;

import android.graphics.Bitmap;

import com.ralnono.common.net.NetRequest;
import com.ralnono.common.net.NetworkHelper;
import com.ralnono.common.utils.Log;
import com.ralnono.init.InitProvider;
import com.ralnono.map.MapConstants;
import com.ralnono.map.tile.MapTile;

import java.io.IOException;

public class NetworkTileLoader implements TileLoader {

	@Override
	public MapTile loadTile(int mapId, int zoom, int tileX, int tileY) {
		MapTile tile = new MapTile(mapId, zoom, tileX, tileY);
		// The tile is returned even when the bitmap is null.
		Bitmap bitmap = this.loadBitmap(mapId, zoom, tileX, tileY);
		tile.setBitmap(bitmap);
		return tile;
	}

	@Override
	public Bitmap loadBitmap(int mapId, int zoom, int tileX, int tileY) {
		Bitmap bitmap = null;
		if (zoom >= 0) {
			final String urlString = InitProvider.getInstance().getMapsUrl() + MapConstants.getImageTilePath(tileX, tileY, zoom, mapId);

			// Load through the network
			try {
				NetRequest request = new NetRequest(urlString, null);
				bitmap = NetworkHelper.loadBitmap(request);
			} catch (IOException ex) {
				Log.d("tile", "Unable to load " + urlString, ex);
			}
		}
		return bitmap;
	}

	@Override
	public byte[] loadBytes(int mapId, int zoom, int tileX, int tileY) {
		byte[] bytes = null;
		if (zoom >= 0) {
			final String urlString = InitProvider.getInstance().getMapsUrl() + MapConstants.getImageTilePath(tileX, tileY, zoom, mapId);

			// Load through the network
			try {
				NetRequest request = new NetRequest(urlString, null);
				// Returns the encoded bytes unchanged, which FileTileLoader needs in order to
				// store them on disk.
				bytes = NetworkHelper.loadBytes(request);
			} catch (IOException ex) {
				Log.d("tile", "Unable to load " + urlString, ex);
			}
		}
		return bytes;
	}

}
