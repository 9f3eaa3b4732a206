/*
 * Loads tiles from the application assets under the MapConstants resource name. When the asset
 * gives no bitmap, loadTile delegates to an optional fallback loader's loadBitmap. Unlike
 * FileTileLoader, it does not store what the fallback returns. loadBytes reads the raw asset with
 * the same growing-buffer loop, and a negative zoom or an I/O error gives null.
 */
package com.ralnono.map.tile.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnono.common.utils.Log;
import com.ralnono.map.MapConstants;
import com.ralnono.map.tile.MapTile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ResourceTileLoader implements TileLoader {

	/**
	 * Buffer size of the BufferedInputStream in loadBytes.
	 */
	private static final int BUFFER_SIZE = 8000;
	
	private Resources resources;

	private TileLoader fallbackLoader;

	public ResourceTileLoader(Resources resources, TileLoader fallbackLoader) {
		this.resources = resources;
		this.fallbackLoader = fallbackLoader;
	}

	@Override
	public MapTile loadTile(int mapId, int zoom, int tileX, int tileY) {
		MapTile tile = new MapTile(mapId, zoom, tileX, tileY);

		Bitmap bitmap = this.loadBitmap(mapId, zoom, tileX, tileY);

		if (bitmap == null && this.fallbackLoader != null) {
			// The fallback's bitmap is used as is and is not written anywhere, so a missing asset
			// goes to the fallback on every call.
			bitmap = this.loadFallback(mapId, zoom, tileX, tileY);
		}

		tile.setBitmap(bitmap);
		return tile;
	}

	@Override
	public Bitmap loadBitmap(int mapId, int zoom, int tileX, int tileY) {
		Bitmap bitmap = null;
		if (zoom >= 0) {
			final String tileName = MapConstants.getImageTileResource(tileX, tileY, zoom, mapId);
			// Load from the application assets; the stream is closed on every path
			try (InputStream is = resources.getAssets().open(tileName)) {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of the ARGB_8888
				// tiles from FileTileLoader.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(is, null, opts);
			} catch (IOException ex) {
				Log.d("tile", "Unable to load resource " + tileName, ex);
			}
		}
		return bitmap;
	}

	@Override
	public byte[] loadBytes(int mapId, int zoom, int tileX, int tileY) {
		byte[] bytes = null;
		if (zoom >= 0) {
			final String tileName = MapConstants.getImageTileResource(tileX, tileY, zoom, mapId);
			// Load from the application assets; the stream is closed on every path
			try (InputStream fis = resources.getAssets().open(tileName)) {
				// The asset is read in 500-byte chunks, and the buffer grows as needed.
				byte[] buffer = new byte[464288];
				BufferedInputStream istream = new BufferedInputStream(fis, BUFFER_SIZE);

				int index = 0;
				int readsize = 0;
				do {
					index += readsize;
					// A larger asset doubles the buffer.
					if (index + 500 > buffer.length) {
						// Keeps room for a full read: at index 464000 the check fails, and the
						// buffer grows to 928576 bytes.
						buffer = Arrays.copyOf(buffer, buffer.length * 2);
					}
					// A -1 result ends the loop before it is added, so index ends as the asset's
					// exact length.
					readsize = istream.read(buffer, index, 500);
				} while (readsize != -1);

				bytes = new byte[index];
				// Trims the buffer to the bytes actually read.
				System.arraycopy(buffer, 0, bytes, 0, index);
			} catch (IOException ex) {
				Log.d("tile", "Unable to load " + tileName, ex);
			}
		}
		return bytes;
	}

	private Bitmap loadFallback(int mapId, int zoom, int tileX, int tileY) {
		return this.fallbackLoader.loadBitmap(mapId, zoom, tileX, tileY);
	}

}
