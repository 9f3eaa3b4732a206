/*
 * Checks tile loading end to end through the example activity and in isolation. A local HttpServer
 * serves files from the sample tiles folder and records every requested path, so a test can tell
 * whether a tile came from the network, from disk or from app assets. Each test empties the
 * process-wide TileCache first; afterwards the shown surface is destroyed and the server stopped.
 * The last test drives AsyncTileProvider's queue while paused to see its order and its limit.
 */
package com.ralnono.map.tile.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralnono.init.InitProvider;
import com.ralnono.map.Map2DView;
import com.ralnono.map.MapConstants;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;
import com.ralnono.map.tile.MapTile;
import com.ralnono.map.tile.TileCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tile download, asset tiles, and the request queue of AsyncTileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class TileLoaderTest {
	private static final Path SAMPLE_TILES = Paths.get("src/test/resources/sample/tiles");
	private static final int RED = Color.rgb(255, 0, 0); // zoom-1 tile (0, 0) of map 20
	private static final int BLUE = Color.rgb(0, 0, 255); // zoom-0 tile (0, 0) of map 20

	private HttpServer server;
	/**
	 * Paths the server was asked for; the handler appends them from the server's own thread, hence
	 * the synchronized list.
	 */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	private Map2DView view;
	private MapExample.Screen screen;

	/** Serves the sample tiles on 127.0.0.1 and gives the maps URL. */
	private String serveSampleTiles() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			asked.add(path);
			// The request path without its leading slash is resolved against SAMPLE_TILES, so
			// /low/20/map20_1_0_0.3cm serves the sample file of the same relative name.
			Path file = SAMPLE_TILES.resolve(path.substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			// A missing file gets 404 with length -1, which tells HttpServer that no body follows;
			// a found file gets 200 with its exact length.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// The URL carries the port actually bound, read back from the server.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private MapExampleActivity open(String dataDir, String mapsUrl) throws Exception {
		MapExampleActivity activity = MapExample.start(dataDir, mapsUrl, "2d").get();
		view = (Map2DView) activity.getMapFragment().getMapView();
		screen = MapExample.showSurface(view);
		// Waits up to 20 s for the view to report ready before any pixel is checked.
		assertTrue(MapExample.idleUntil(view::isMapViewReady, 20000));
		return activity;
	}

	private boolean shows(int x, int y, int colour) throws Exception {
		// Polls the latest frame of the shown surface for up to 20 s until the pixel has that
		// colour.
		return MapExample.idleUntil(() -> screen.frame().getPixel(x, y) == colour, 20000);
	}

	@Before
	public void emptyTileCache() {
		// The cache is process-wide: tiles of map 20 left by another test would not be loaded again.
		TileCache.getInstance().recycleAll();
	}

	@After
	public void stop() {
		// Set only by tests that opened the activity.
		if (view != null) {
			view.surfaceDestroyed(screen);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void aTileMissingOnDiskIsFetchedFromTheMapsUrlStoredAndDrawn() throws Exception {
		String dataDir = MapExample.copySample();
		File tiles = new File(dataDir, "tiles/low/20");
		// Deleting every file and then the folder of map 20 leaves none of its stored tiles on
		// disk, so each one must be fetched.
		for (File f : tiles.listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(tiles.delete());
		open(dataDir, serveSampleTiles());

		assertTrue(shows(100, 300, RED));
		// All five tiles on screen (four of zoom 1, one of zoom 0) get written: none is left loading.
		assertTrue(MapExample.idleUntil(() -> tiles.list() != null && tiles.list().length == 5
				&& Arrays.stream(tiles.listFiles()).allMatch(f -> f.length() > 0), 20000));
		// The request path mirrors the on-disk layout low/20/map20_1_0_0.3cm, and the stored file
		// is byte for byte the served one.
		assertTrue(asked.contains("/low/20/map20_1_0_0.3cm"));
		assertArrayEquals(Files.readAllBytes(SAMPLE_TILES.resolve("low/20/map20_1_0_0.3cm")),
				Files.readAllBytes(new File(tiles, "map20_1_0_0.3cm").toPath()));
	}

	@Test
	public void withNoServerAMissingTileStaysEmptyOverTheBackgroundLevel() throws Exception {
		String dataDir = MapExample.copySample();
		File missing = new File(dataDir, "tiles/low/20/map20_1_1_1.3cm");
		assertTrue(missing.delete());
		int port;
		// A port bound to loopback and then closed has no listener afterwards, so every download
		// attempt fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		MapExampleActivity activity = open(dataDir, "http://127.0.0.1:" + port + "/");

		// Zoom-1 tile (1, 1) would cover (400, 600): the zoom-0 tile drawn under it shows instead.
		assertTrue(shows(100, 300, RED));
		// Blue at (400, 600) is the zoom-0 background showing through where the deleted zoom-1
		// tile would be drawn.
		assertTrue(shows(400, 600, BLUE));
		int posted = screen.posted();
		// Waiting until posted() has grown by more than 5 lets the failed download settle before
		// the file length is checked.
		assertTrue(MapExample.idleUntil(() -> screen.posted() > posted + 5, 10000));
		// Nothing is stored (under Robolectric, opening the missing file to read it leaves it empty).
		assertEquals(0, missing.length());
		// Read under the list's own monitor; the string shows exactly one callback, onMapViewReady
		// for map 20, and no other.
		synchronized (activity.callbacks) {
			assertEquals("[onMapViewReady(20, Sample site)]", activity.callbacks.toString());
		}
	}

	@Test
	public void anAssetTileIsReadFromTheAppAssets() throws Exception {
		// init takes a data directory and a maps URL, as the other tests pass them; here there is
		// no data directory, only the local server.
		InitProvider.getInstance().init(null, serveSampleTiles());
		// ResourceTileLoader looks in the app resources first and hands tiles it lacks to the
		// NetworkTileLoader it wraps, as this test and the next show.
		TileLoader loader = new ResourceTileLoader(RuntimeEnvironment.getApplication().getResources(), new NetworkTileLoader());

		Bitmap bitmap = loader.loadTile(20, 0, 0, 0).getBitmap();
		// Blue with no request for the zoom-0 path means the asset answered.
		assertEquals(BLUE, bitmap.getPixel(128, 128));
		assertFalse(asked.contains("/low/20/map20_0_0_0.3cm"));
	}

	@Test
	public void aMissingAssetFallsBackToTheGivenLoader() throws Exception {
		InitProvider.getInstance().init(null, serveSampleTiles());
		TileLoader loader = new ResourceTileLoader(RuntimeEnvironment.getApplication().getResources(), new NetworkTileLoader());

		Bitmap bitmap = loader.loadTile(20, 1, 0, 0).getBitmap();
		// Red plus a recorded request for the zoom-1 path means no asset held it and the network
		// loader fetched it.
		assertEquals(RED, bitmap.getPixel(128, 128));
		assertTrue(asked.contains("/low/20/map20_1_0_0.3cm"));
	}

	@Test
	public void theNewestRequestIsServedFirstAndRequestsPastTheLimitAreDropped() throws Exception {
		final int limit = MapConstants.TILE_CACHE_SIZE;
		AsyncTileProvider provider = new AsyncTileProvider(InitProvider.getInstance(), new TileLoader() {
			@Override public MapTile loadTile(int mapId, int zoom, int x, int y) { return new MapTile(mapId, zoom, x, y); }
			@Override public Bitmap loadBitmap(int mapId, int zoom, int x, int y) { return null; }
			@Override public byte[] loadBytes(int mapId, int zoom, int x, int y) { return null; }
		}, new TileListener() {
			@Override public void onTileLoaded(MapTile tile) { }
			@Override public void onMemoryFull() { }
		});
		// Paused, the requests only queue up.
		provider.pause();
		MapTile[] tiles = new MapTile[limit + 1];
		for (int i = 0; i <= limit; i++) {
			tiles[i] = provider.requestTile(99, 9, i, 0);
		}
		// Of limit + 1 requests, newest first: index 0 holds tiles[limit] and the last kept entry
		// is tiles[1], so the first request, tiles[0], was dropped when the queue was full.
		assertEquals(limit, provider.getPendingRequests().size());
		assertSame(tiles[limit], provider.getPendingRequests().get(0).tile);
		assertSame(tiles[1], provider.getPendingRequests().get(limit - 1).tile);

		provider.resume();
		// Once resumed with threads running, the queue drains; tiles[1] is awaited because, as the
		// oldest kept request, it is served last.
		provider.startThreads();
		assertTrue(MapExample.idleUntil(() -> tiles[1].isLoaded() && provider.getPendingRequests().isEmpty(), 10000));
		// The dropped request is never loaded.
		assertFalse(tiles[0].isLoaded());
		provider.pause();
	}
}
