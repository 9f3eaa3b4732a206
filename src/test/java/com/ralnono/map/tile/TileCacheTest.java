/*
 * Exercises the process-wide TileCache singleton directly and through TileRepository: tiles
 * recycled when the example map activity pauses, least-recently-used eviction at
 * MapConstants.TILE_CACHE_SIZE, the one extra slot a zoom-0 tile gets, and a full clear when the
 * loader throws OutOfMemoryError. Keys such as 20_1_0_0 join map id, zoom and tile coordinates
 * with underscores. Every test starts from an emptied cache because the instance outlives each
 * test.
 */
package com.ralnono.map.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;

import com.ralnono.init.InitProvider;
import com.ralnono.map.Map2DView;
import com.ralnono.map.MapConstants;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;
import com.ralnono.map.tile.loader.TileLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The process-wide tile cache and what TileRepository does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {
	/**
	 * The same instance the app under test and the other test classes use, hence the emptying
	 * before each test.
	 */
	private final TileCache cache = TileCache.getInstance();

	/** A loader whose tiles hold a small bitmap; an OutOfMemoryError when told to. */
	private static class Loader implements TileLoader {
		/**
		 * Set on the test thread and read in loadTile, which the idleUntil waits below show may
		 * run asynchronously.
		 */
		volatile boolean outOfMemory;

		@Override
		public MapTile loadTile(int mapId, int zoom, int x, int y) {
			if (outOfMemory) {
				throw new OutOfMemoryError();
			}
			// Every tile made here sits at y 0: the y argument is not passed on.
			return tile(mapId, zoom, x);
		}
		@Override public Bitmap loadBitmap(int mapId, int zoom, int x, int y) { return null; }
		@Override public byte[] loadBytes(int mapId, int zoom, int x, int y) { return null; }
	}

	/**
	 * A 1x1 ARGB_8888 bitmap is enough for the isRecycled checks.
	 */
	private static MapTile tile(int mapId, int zoom, int x) {
		return new MapTile(mapId, zoom, x, 0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
	}

	@Before
	public void emptyCache() {
		cache.recycleAll();
	}

	@Test
	public void tilesLeftByThePausedMapAreRecycledAndAskedForAgainOnResume() throws Exception {
		// The maps URL is port 1 on loopback, where no tile server is set up, yet the red pixel
		// still appears, so the tiles come from the copied sample data.
		ActivityController<MapExampleActivity> app = MapExample.start(MapExample.copySample(), "http://127.0.0.1:1/", "2d");
		Map2DView view = (Map2DView) app.get().getMapFragment().getMapView();
		MapExample.Screen first = MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(view::isMapViewReady, 20000));
		// Pixel (100, 300) is drawn by zoom-1 tile (0, 0) of map 20, so once it shows red that
		// tile is in the cache under 20_1_0_0.
		assertTrue(MapExample.idleUntil(() -> first.frame().getPixel(100, 300) == Color.RED, 20000));
		MapTile tile = cache.get("20_1_0_0");
		MapTile background = cache.get("20_0_0_0");
		Bitmap bitmap = tile.getBitmap();
		Bitmap backgroundBitmap = background.getBitmap();

		// The app goes to the background: the device takes the surface, the fragment pauses.
		view.surfaceDestroyed(first);
		// The surface is destroyed before pause, matching the order of a device backgrounding the
		// app; afterwards the held MapTile objects have no bitmap at all.
		app.pause();
		assertTrue(bitmap.isRecycled() && backgroundBitmap.isRecycled());
		assertNull(tile.getBitmap());
		assertNull(background.getBitmap());
		assertEquals(0, cache.size());

		app.resume();
		MapExample.Screen second = MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(() -> second.frame().getPixel(100, 300) == Color.RED, 20000));
		// A new MapTile object under the same key shows the tile was loaded again, not revived
		// from the recycled one.
		assertNotSame(tile, cache.get("20_1_0_0"));
		view.surfaceDestroyed(second);
	}

	@Test
	public void keepsAtMostTheCacheSizeAndRecyclesTheLeastRecentlyUsed() {
		final int size = MapConstants.TILE_CACHE_SIZE;
		MapTile[] tiles = new MapTile[size + 1];
		for (int i = 0; i < size; i++) {
			tiles[i] = tile(99, 1, i);
			cache.put("t" + i, tiles[i]);
		}
		// Reading t0 makes it the most recently used, so the extra put below evicts t1, the oldest
		// untouched entry, and recycles its bitmap.
		assertSame(tiles[0], cache.get("t0"));
		tiles[size] = tile(99, 1, size);
		cache.put("t" + size, tiles[size]);

		assertEquals(size, cache.size());
		assertNull(cache.get("t1"));
		assertTrue(tiles[1].getBitmap().isRecycled());
		// t0 survives only because of the read before the overflowing put.
		assertSame(tiles[0], cache.get("t0"));
		assertTrue(!tiles[0].getBitmap().isRecycled() && !tiles[2].getBitmap().isRecycled());
	}

	@Test
	public void zoomZeroTilesTakeTheOneExtraSlot() throws Exception {
		TileRepository repository = new TileRepository(InitProvider.getInstance(), new Loader());
		repository.resume();
		// One zoom-0 tile, then TILE_CACHE_SIZE zoom-2 tiles: size() still reports
		// TILE_CACHE_SIZE, the oldest zoom-2 tile 20_2_0_0 is kept and the zoom-0 tile comes back
		// as the same object, so it sits outside the counted slots.
		MapTile zoom0 = repository.getTile(20, 0, 0, 0, true);
		for (int i = 0; i < MapConstants.TILE_CACHE_SIZE; i++) {
			repository.getTile(20, 2, i, 0, true);
		}
		assertEquals(MapConstants.TILE_CACHE_SIZE, cache.size());
		assertNotNull(cache.get("20_2_0_0"));
		assertSame(zoom0, repository.getTile(20, 0, 0, 0, true));

		// A second zoom-0 tile takes the slot over.
		MapTile other = repository.getTile(21, 0, 0, 0, true);
		// The earlier zoom-0 tile of map 20 is dropped and size() is unchanged, since the extra
		// slot holds just one tile.
		assertSame(other, cache.get("21_0_0_0"));
		assertNull(cache.get("20_0_0_0"));
		assertEquals(MapConstants.TILE_CACHE_SIZE, cache.size());
		repository.pause();
	}

	@Test
	public void runningOutOfMemoryClearsTheCache() throws Exception {
		Loader loader = new Loader();
		TileRepository repository = new TileRepository(InitProvider.getInstance(), loader);
		repository.resume();
		SparseArray<ZoomLevelIndex> levels = new SparseArray<ZoomLevelIndex>();
		// A single zoom level, 1, indexed by the rect (0, 0, 1, 1); the 100x100 screen area below
		// yields a layer whose first tile loads in the background.
		levels.put(1, new ZoomLevelIndex(1, new Rect(0, 0, 1, 1)));
		MapData map = new MapData(20, "m", false, 0, 1f, levels, true, false);
		TileLayer layer = repository.getTileLayer(map, 1, new Rect(0, 0, 100, 100), true, null);
		MapTile loaded = layer.getTiles().get(0);
		assertTrue(MapExample.idleUntil(loaded::isLoaded, 10000));
		Bitmap bitmap = loaded.getBitmap();

		// From now on any load throws, so the next getTile ends in the whole cache being cleared;
		// the wait is needed because the clear happens asynchronously.
		loader.outOfMemory = true;
		repository.getTile(20, 1, 1, 0, true);
		assertTrue(MapExample.idleUntil(bitmap::isRecycled, 10000));
		assertNull(loaded.getBitmap());
		assertNull(cache.get("20_1_0_0"));
		// the same area asks for the cleared tile again instead of reusing the layer
		loader.outOfMemory = false;
		// The old layer and the same area are passed back, yet a new tile object is handed out,
		// because the cleared one no longer has a bitmap.
		MapTile again = repository.getTileLayer(map, 1, new Rect(0, 0, 100, 100), true, layer).getTiles().get(0);
		assertNotSame(loaded, again);
		assertTrue(MapExample.idleUntil(again::hasBitmap, 10000));
		repository.pause();
	}
}
