/*
 * Plays the app's part: onCreate passes the intent's data dir and maps URL to InitProvider, then
 * adds a MapFragment under the content view. The tag, "2d" unless the intent names a mode, sets
 * which map view the fragment builds. Every IMapListener callback is turned into a string, printed
 * and appended to callbacks, which the tests poll.
 */
package com.ralnono.map.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnono.init.InitProvider;
import com.ralnono.map.IMapListener;
import com.ralnono.map.MapFragment;
import com.ralnono.map.render.EZoneAction;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app does to show a map: it sets up InitProvider, hosts a MapFragment tagged "2d" or "3d",
 * and prints each map callback it receives.
 */
public class MapExampleActivity extends FragmentActivity implements IMapListener {
	public static final String EXTRA_DATA_DIR = "dataDir";
	public static final String EXTRA_MAPS_URL = "mapsUrl";
	public static final String EXTRA_MODE = "mode";

	/** The callbacks received, in order. */
	public final List<String> callbacks = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InitProvider is set up before the fragment is added. commitNow then attaches the
		// fragment at once, inside onCreate.
		InitProvider.getInstance().init(getIntent().getStringExtra(EXTRA_DATA_DIR), getIntent().getStringExtra(EXTRA_MAPS_URL));
		String mode = getIntent().getStringExtra(EXTRA_MODE);
		// The tag carries the mode. Adding into android.R.id.content is what lets getMapFragment
		// find the fragment by id.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MapFragment(), mode != null ? mode : "2d")
				.commitNow();
	}

	public MapFragment getMapFragment() {
		// Returns null if no fragment has been added into the content view.
		return (MapFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private void print(String callback) {
		System.out.println("MapExample: " + callback);
		// Appends under the list's lock. Readers such as MapTestBase.await and MapExample.run take
		// the same lock.
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	@Override
	public void onMapViewReady(int mapId, String currentMapName) {
		print("onMapViewReady(" + mapId + ", " + currentMapName + ")");
	}

	@Override
	public void onMapInitFailed(String message) {
		print("onMapInitFailed(" + message + ")");
	}

	@Override
	public void onMapChanged(int mapId, String currentMapName) {
		print("onMapChanged(" + mapId + ", " + currentMapName + ")");
	}

	@Override
	public void onMapMoved() {
		print("onMapMoved()");
	}

	@Override
	public void onMapClicked() {
		print("onMapClicked()");
	}

	@Override
	public void onZoneClicked(int zoneId, EZoneAction action, String eventData) {
		print("onZoneClicked(" + zoneId + ", " + action + ", " + eventData + ")");
	}

	@Override
	public void onZoomEnd(int finalZoomLevel) {
		print("onZoomEnd(" + finalZoomLevel + ")");
	}

	@Override
	public void onMapReleased() {
		print("onMapReleased()");
	}
}
