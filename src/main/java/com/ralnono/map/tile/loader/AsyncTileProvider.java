/*
 * Serves map tiles without blocking the caller. requestTile returns an empty MapTile at once and
 * queues a request for it at the front of a bounded list. Up to THREAD_COUNT worker threads share
 * this one Runnable; they take requests from that list, load the bitmap through the TileLoader,
 * attach zones from the map provider, mark the tile loaded and notify the listener. The list is
 * guarded by lock and the thread count by the instance monitor. pause makes the workers exit, and
 * only the next requestTile after resume starts new ones.
 */
package com.ralnono.map.tile.loader;

import com.ralnono.common.MapLoadTarget;
import com.ralnono.common.utils.Log;
import com.ralnono.map.MapConstants;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.tile.MapTile;

import java.util.LinkedList;
import java.util.List;

public class AsyncTileProvider implements TileProvider, Runnable {

	public static final String LOG_TAG = "RALNONO_MAP_API_ASYNCHRONOUS_TILE_PROVIDER";

	private static final int TILE_CACHE_SIZE = MapConstants.TILE_CACHE_SIZE;

	private static final int THREAD_COUNT = 4;

	protected class TileRequest {
		public int mapId;
		public int zoomLevel;
		public int tileX;
		public int tileY;
		public MapTile tile;

		public TileRequest(int mapId, int zoom, int tileX, int tileY, MapTile tile) {
			this.mapId = mapId;
			this.zoomLevel = zoom;
			this.tileX = tileX;
			this.tileY = tileY;
			this.tile = tile;
		}
	}

	/**
	 * Guards every shown access to pendingRequests; thread bookkeeping uses the instance monitor
	 * instead.
	 */
	private Object lock = new Object();

	private volatile boolean stopped;

	private List<TileRequest> pendingRequests = new LinkedList<TileRequest>();

	private TileLoader tileLoader;

	private TileListener listener;

	private MapLoadTarget mapProvider;

	/**
	 * Counts live workers so that startThreads only tops the pool up to THREAD_COUNT.
	 */
	private volatile int runningThreads = 0;

	public AsyncTileProvider(MapLoadTarget mapProvider, TileLoader tileLoader, TileListener listener) {
		this.mapProvider = mapProvider;
		this.tileLoader = tileLoader;
		this.listener = listener;
	}

	@Override
	public MapTile requestTile(int mapId, int zoom, int tileX, int tileY) {
		MapTile tile = new MapTile(mapId, zoom, tileX, tileY);
		Log.d(LOG_TAG, "Requesting Tile : " + tile.toString());
		synchronized (lock) {
			// The newest request goes to index 0 so the most recent tiles load first; past
			// TILE_CACHE_SIZE the oldest entry at the tail is dropped, and its returned tile is
			// never filled.
			pendingRequests.add(0, new TileRequest(mapId, zoom, tileX, tileY, tile));
			if (pendingRequests.size() > TILE_CACHE_SIZE) {
				pendingRequests.remove(TILE_CACHE_SIZE);
			}
		}
		startThreads();
		return tile;
	}

	protected void loadTile(TileRequest request) {
		try {
			Log.d(LOG_TAG, "Loading Tile : " + request.tile.toString());
			MapTile loadedTile = tileLoader.loadTile(request.mapId, request.zoomLevel, request.tileX, request.tileY);
			List zones = null;
			try {
				// A missing map or zoom level throws NullPointerException, which is caught below
				// so the tile still loads with null zones; the cast requires getMap to return a
				// MapData.
				zones = ((MapData) this.mapProvider.getMap(request.mapId)).getZoomLevel(request.zoomLevel).getZonesAt(request.tileX, request.tileY);
			} catch (NullPointerException e) {
				// zones stay null when the map or its zoom level is missing
			}

			request.tile.setZones(zones);
			request.tile.setBitmap(loadedTile.getBitmap());
			request.tile.setLoaded(true);
			// Runs on a worker thread, not on the thread that called requestTile.
			this.listener.onTileLoaded(request.tile);
		} catch (OutOfMemoryError e) {
			Log.d("Tile", "Memory full");
			this.listener.onMemoryFull();
		}
	}

	protected List<TileRequest> getPendingRequests() {
		// Returns the live list, not a copy.
		return pendingRequests;
	}

	@Override
	public void clear() {
		synchronized (lock) {
			pendingRequests.clear();
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			TileRequest request = null;
			synchronized (lock) {
				if (pendingRequests.size() > 0) {
					// Removing index 0 pairs with the insert at index 0, making the queue last-in,
					// first-out.
					request = pendingRequests.remove(0);
				}
			}

			if (request != null) {
				loadTile(request);
			}

			try {
				// The 5 ms pause keeps idle workers from spinning on an empty queue; an interrupt
				// is ignored because the loop only ends through stopped.
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		// Under the lock that startThreads holds, so that no decrement is lost.
		synchronized (this) {
			runningThreads--;
		}
	}

	protected synchronized void startThreads() {
		if (!stopped) {
			// Starts only the missing workers: with one running and THREAD_COUNT 4, three threads
			// are started.
			for (int ii = runningThreads; ii < THREAD_COUNT; ii++) {
				runningThreads++;
				new Thread(this, this.getClass().getSimpleName()).start();
			}
		}
	}

	@Override
	public synchronized void pause() {
		// Each worker exits after its current load and sleep; queued requests are kept.
		this.stopped = true;
	}

	@Override
	public synchronized void resume() {
		// Starts no threads; workers return on the next requestTile.
		this.stopped = false;
	}

}
