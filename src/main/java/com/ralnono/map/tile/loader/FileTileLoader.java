/*
 * Reads tiles from a disk cache and fills it from another loader on a miss. Every path is the app
 * data directory, the tiles package directory and the MapConstants tile path. loadTile first
 * decodes the file; if that gives null, cacheTile fetches raw bytes from the fallback, writes them
 * to that same path so that later calls hit the disk, and decodes them. A negative zoom makes each
 * public method return null without touching the disk.
 */
package com.ralnono.map.tile.loader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnono.common.net.NetworkHelper;
import com.ralnono.common.utils.FileUtils;
import com.ralnono.common.utils.Log;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.map.MapConstants;
import com.ralnono.map.tile.MapTile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileTileLoader implements TileLoader {

	public static final String LOG_TAG = "RALNONO_MAP_API_FILE_TILE_LOADER";

	private TileLoader fallbackLoader;

	public FileTileLoader(TileLoader fallbackLoader) {
		this.fallbackLoader = fallbackLoader;
	}

	@Override
	public MapTile loadTile(int mapId, int zoom, int tileX, int tileY) {
		MapTile tile = new MapTile(mapId, zoom, tileX, tileY);
		Bitmap bitmap = this.loadBitmap(mapId, zoom, tileX, tileY);

		// Not found on disk: fetch from the fallback loader and store it locally
		if (bitmap == null && this.fallbackLoader != null) {
			// Asks the fallback for bytes rather than a bitmap so the exact encoded image can be
			// written to disk.
			bitmap = this.cacheTile(mapId, zoom, tileX, tileY);
		}

		tile.setBitmap(bitmap);
		return tile;
	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap loadBitmap(int mapId, int zoom, int tileX, int tileY) {
		Log.d(LOG_TAG, "loading image");

		Bitmap bitmap = null;
		if (zoom >= 0) {
			String tileName = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.TILES.getDirName() + "/"
					+ MapConstants.getImageTilePath(tileX, tileY, zoom, mapId);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 takes 4 bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			long before = System.currentTimeMillis();
			// A missing or undecodable file yields null here rather than an exception.
			bitmap = BitmapFactory.decodeFile(tileName, options);
			long after = System.currentTimeMillis();
			if (bitmap == null) {
				Log.d(LOG_TAG, "Unable to load file " + tileName);
			} else {
				Log.d(LOG_TAG, "Tile: " + tileName + " loaded in " + (after - before) + " ms");
			}
		}
		return bitmap;
	}

	@Override
	public byte[] loadBytes(int mapId, int zoom, int tileX, int tileY) {
		Log.d(LOG_TAG, "loading raw image");

		byte[] bytes = null;
		if (zoom >= 0) {
			String tileName = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.TILES.getDirName() + "/"
					+ MapConstants.getImageTilePath(tileX, tileY, zoom, mapId);

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tileName);
				// The file is read in 500-byte chunks into this buffer, which grows as needed.
				byte[] buffer = new byte[464288];
				BufferedInputStream istream = new BufferedInputStream(fis, 8000);

				int index = 0;
				int readsize = 0;
				do {
					// Adds the size of the previous read, so on the first pass index stays 0.
					index += readsize;
					// A larger file doubles the buffer.
					if (index + 500 > buffer.length) {
						// Ensures a full 500-byte read always fits: at index 464000, 464500 >
						// 464288, so the buffer grows to 928576.
						buffer = Arrays.copyOf(buffer, buffer.length * 2);
					}
					// At end of stream read returns -1, the loop ends, and that -1 is never added,
					// so index holds the total byte count.
					readsize = istream.read(buffer, index, 500);
				} while (readsize != -1);

				bytes = new byte[index];
				// Trims the working buffer to the exact file length.
				System.arraycopy(buffer, 0, bytes, 0, index);

			} catch (IOException ex) {
				Log.d("tile", "Unable to load " + tileName, ex);
				// An I/O error part way through discards what was read.
				bytes = null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bytes;

	}

	private Bitmap cacheTile(int mapId, int zoom, int tileX, int tileY) {
		Bitmap bitmap = null;
		byte[] bytes = this.fallbackLoader.loadBytes(mapId, zoom, tileX, tileY);
		if (bytes != null) {

			String tileName = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.TILES.getDirName() + "/"
					+ MapConstants.getImageTilePath(tileX, tileY, zoom, mapId);

			FileOutputStream fos = null;
			try {
				File tile = new File(tileName);
				// The file is written only if its parent directory exists or can be made;
				// otherwise the failure is only logged.
				if (FileUtils.ensureParentDir(tile.getPath())) {
					// false truncates any existing file instead of appending.
					fos = new FileOutputStream(tile, false);
					fos.write(bytes);
				} else {
					Log.d("tile", "Unable to store " + tileName + " : directory does not exist");
				}
			} catch (IOException ex) {
				Log.d("tile", "Unable to store " + tileName, ex);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Decodes from memory, so the tile is returned even when storing it failed.
			bitmap = NetworkHelper.decodeBitmap(bytes);
		}
		return bitmap;
	}

}
