/*
 * A process-wide singleton. The hosting app configures it through init, and the map loader fills
 * it through the MapLoadTarget setters. Renderers then look up maps and zones by id. Database
 * helpers register under a directory name and have their paths reset on each init.
 */
package com.ralnono.init;

import android.util.SparseArray;

import com.ralnono.common.IMapData;
import com.ralnono.common.IZone;
import com.ralnono.common.MapLoadTarget;
import com.ralnono.common.database.BaseDBHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds what the hosting app sets up (the data directory and the maps server URL) and what the
 * map loader read (maps, root map and zones).
 */
public class InitProvider implements MapLoadTarget {
	private static InitProvider instance = null;

	private String dataDirPath;
	private String mapsUrl;
	/**
	 * Keyed by directory name, so registering a second helper under the same name replaces the
	 * first.
	 */
	private final Map<String, BaseDBHelper> dbHelpers = new HashMap<String, BaseDBHelper>();

	private SparseArray<? extends IMapData> maps;
	private int mapRootId = -1;
	private SparseArray<? extends IZone> zones;

	public static synchronized InitProvider getInstance() {
		if (instance == null) {
			instance = new InitProvider();
		}
		return instance;
	}

	/**
	 * Called by the hosting app before a map view is created. The registered database helpers
	 * then read from the new data directory.
	 */
	public synchronized void init(String dataDirPath, String mapsUrl) {
		this.dataDirPath = dataDirPath;
		this.mapsUrl = mapsUrl;
		// Reaches only the helpers registered before this call. A helper registered later is not
		// reached until the next init.
		for (BaseDBHelper helper : dbHelpers.values()) {
			helper.setDBPath();
		}
	}

	public String getDataDirPath() {
		return dataDirPath;
	}

	public String getMapsUrl() {
		return mapsUrl;
	}

	public boolean hasPackage(EPackageType type) {
		// Looks for the package's directory under the data directory, for example "tiles" for
		// TILES; dataDirPath comes from init.
		return new File(dataDirPath, type.getDirName()).isDirectory();
	}

	public synchronized void registerDBHelper(BaseDBHelper helper, String dirName) {
		dbHelpers.put(dirName, helper);
	}

	@Override
	public void setMaps(SparseArray<? extends IMapData> maps) {
		this.maps = maps;
	}

	@Override
	public void setMapRoot(int mapId) {
		mapRootId = mapId;
	}

	@Override
	public void setZones(SparseArray<? extends IZone> zones) {
		this.zones = zones;
	}

	@Override
	public IMapData getMap(int mapId) {
		// Returns null before setMaps has run and for an unknown id; getZone follows the same
		// rule.
		return maps != null ? maps.get(mapId) : null;
	}

	public IZone getZone(int zoneId) {
		return zones != null ? zones.get(zoneId) : null;
	}
}
