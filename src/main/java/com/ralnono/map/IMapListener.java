package com.ralnono.map;

import com.ralnono.map.render.EZoneAction;

/**
 * Receives map view events. MapFragment implements it and forwards each call to its activity only
 * when that activity also implements it, so callbacks can end at the fragment.
 */
public interface IMapListener {

    /**
     * Callback triggered when the Map is loaded and ready to interact with user
     * @param mapId The Id of the map loaded
     * @param currentMapName The name of the current loaded map
     */
    public void onMapViewReady(int mapId, String currentMapName);

    /**
     * Callback triggered when the Map has failed to initialize
     * @param message error message
     */
    public void onMapInitFailed(String message);

    /**
     * Callback triggered when map is changed
     * @param mapId The Id of the map loaded
     * @param currentMapName The name of the current loaded map
     */
    public void onMapChanged(int mapId, String currentMapName);

    /**
     * Callback triggered when map has moved
     */
    public void onMapMoved();

    /**
     * Callback triggered when map is clicked
     */
    public void onMapClicked();

    /**
     * Callback trigger when clicking on a zone that has event action
     * @param zoneId ID in zone file
     * @param action Type of action (zone click / double click, icon, text, slide, screen)
     * @param eventData Extra data linked to this event (content depend of action)
     */
    public void onZoneClicked(int zoneId, EZoneAction action, String eventData);

    /**
     * Callback triggered when a zoom operation has ended
     * @param finalZoomLevel Final zoom level
     */
    public void onZoomEnd(int finalZoomLevel);

    /**
     * Callback triggered when map is released
     */
    public void onMapReleased();

}
