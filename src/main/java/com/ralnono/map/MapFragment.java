/*
 * Hosts a map view in a support Fragment and relays the map's events to the activity. onCreateView
 * builds a Map3DView when the fragment tag is "3d" and a Map2DView for any other tag or none, then
 * makes the fragment the view's listener. Readiness from onMapViewReady decides whether onResume
 * restarts rendering, while onPause stops it in every case. Each callback forwards to the activity
 * captured in onAttach when that activity implements IMapListener, and is dropped otherwise.
 */
package com.ralnono.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnono.common.utils.Log;
import com.ralnono.map.render.EZoneAction;

public class MapFragment extends Fragment implements IMapListener {
	private static final String TAG = "RALNONO_MAP_FRAGMENT";

    private MapView mapView;
    /**
     * Reset by each onCreateView and set only by onMapViewReady, so a recreated view waits for its
     * own ready callback before resume renders.
     */
    private boolean mapReady;

    /**
     * Null when the activity does not implement IMapListener; every forwarding callback checks it.
     */
    private IMapListener listener;

	public MapFragment() {
		super();
	}
	
    @Override
    public void onAttach(Activity activity) {
    	// A failed cast is only logged; attachment still goes ahead and events are dropped.
    	try {
    		listener = (IMapListener) activity;
    	} catch (ClassCastException e) {
    		Log.d(TAG, "The current activity does not implement the IMapListener interface");
    	}
    	super.onAttach(activity);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        String fragmentTag = getTag();
        
        mapReady = false;
        
        if(fragmentTag != null) {
        	if(fragmentTag.equals("3d")) {
        		mapView = new Map3DView(getActivity());
        	} else { // "2d"
        		mapView = new Map2DView(getActivity());
        	}
        } 
        else {
        	mapView = new Map2DView(getActivity());
        }
        
        // Events go to the fragment first, which lets it record readiness before passing them on.
        mapView.setListener(this);
        
		return mapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		
		// Before the map reports ready, resuming leaves rendering off; the ready callback alone
		// does not start it.
		if(mapReady) {
			mapView.startRendering();
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Relies on onCreateView having set mapView.
		mapView.stopRendering();
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
	}
	
	/**
	 * Returns null until onCreateView has run.
	 */
	public MapView getMapView() {
		return mapView;
	}
	
	@Override
	public void onMapViewReady(int mapId, String currentMapName) {
		// The flag is set before forwarding, so a listener reacting to readiness sees the fragment
		// already marked ready.
		mapReady = true;
		if(listener != null) {
			listener.onMapViewReady(mapId, currentMapName);
		}
	}

	@Override
	public void onMapInitFailed(String message) {
		if(listener != null) {
			listener.onMapInitFailed(message);
		}
	}
	
	@Override
	public void onMapChanged(int mapId, String currentMapName) {
		if(listener != null) {
			listener.onMapChanged(mapId, currentMapName);
		}
	}
	
	@Override
	public void onMapMoved() {
		if(listener != null) {
			listener.onMapMoved();
		}
	}

	@Override
	public void onMapClicked() {
		if(listener != null) {
			listener.onMapClicked();
		}
	}

	@Override
	public void onZoneClicked(int zoneId, EZoneAction action, String eventData) {
		if(listener != null) {
			listener.onZoneClicked(zoneId, action, eventData);
		}
	}
	
	@Override
	public void onZoomEnd(int finalZoomLevel) {
		if(listener != null) {
			listener.onZoomEnd(finalZoomLevel);
		}
	}
	
	public void onMapReleased() {
		if(listener != null) {
			listener.onMapReleased();
		}
	}
}
