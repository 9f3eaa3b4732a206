/*
 * Loads the map index and zone overlays from local storage as a cancellable task, hands them to a
 * load target and reports the outcome to a manager callback. load() reads the maps from the
 * database and attaches each map's zoom-level index. It then chooses the root map, parses the
 * zones protobuf file through parseZones, and registers each zone on every tile it covers. The
 * target receives setMaps, setMapRoot and setZones in that order, and onInitDone comes last. A
 * volatile cancelled flag, set by cancel(), is polled between steps and inside loops so work can
 * stop early.
 */
package com.ralnono.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.MapLoadTarget;
import com.ralnono.common.TileIndex;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.threading.CancelableTask;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.map.database.MapDBHelper;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.render.EZoneAction;
import com.ralnono.map.render.GfxZone;
import com.ralnono.map.tile.ZoomLevelIndex;
import com.ralnono.proto.packagesdata.map.ProtoMapPoint.PBMapPoint;
import com.ralnono.proto.packagesdata.map.ProtoMapTile.PBMapTile;
import com.ralnono.proto.packagesdata.map.ProtoMapZone.PBMapZone;
import com.ralnono.proto.packagesdata.map.ProtoMapZones.PBMapZones;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

class MapLoader implements CancelableTask {
    /**
     * Volatile so that a cancel() made on another thread is seen by the loading thread at its next
     * check.
     */
    private volatile boolean cancelled = false;

    private MapLoadTarget loadTarget = null;
	private MapDataManager callback = null;

	/**
	 * Localized messages are resolved once in the constructor, so load() needs no Context; the
	 * "%%1" placeholder is later replaced with a file name.
	 */
	private String fileErrorMessage = null;
	private String canceledMessage = null;

    /**
     * Maps keyed by map id, filled at the start of load() and also used to find each zone's map.
     */
    private SparseArray<MapData> maps;
	
	public MapLoader(Context context, MapLoadTarget target, MapDataManager callback) {
        loadTarget = target;
        this.callback = callback;
        fileErrorMessage = context.getString(R.string.ralnono_map_init_error_file);
        canceledMessage = context.getString(R.string.ralnono_map_init_canceled);
    }
	
	/**
	 * On success this ends with onInitDone(rootMap); when no root map can be found it reports
	 * onInitFailed and returns before any zones are set on the target.
	 */
	public void load() {
        if(cancelled) {
            return;
        }
        InitProvider initProvider = InitProvider.getInstance();

        if(cancelled) {
            return;
        }

        maps = MapDBHelper.getMapsIndexed(CommonConstants.DEBUG);
        for (int i = 0; i < maps.size(); i++) {
            MapData m = maps.valueAt(i);
            if(cancelled) {
                break;
            }
            // A null zoom-level index is only logged and is still stored, so the remaining maps
            // keep loading.
            SparseArray<ZoomLevelIndex> zoomLevels = MapDBHelper.getZoomLevels(m.getId());
            m.setZoomLevels(zoomLevels);
            if(zoomLevels == null) {
                Log.d("map", "Error while loading zoomLevels for map " + m.getId());
            }
        }
        // The maps go to the target even if a cancel stopped the loop early, in which case later
        // maps have no zoom levels attached.
        loadTarget.setMaps(maps);

        if(cancelled) {
            return;
        }

        // Get root map
        int rootMapId = MapDBHelper.getMapRootId();
        // A stored root id of -1 means none is set, so the first key is used; SparseArray keeps
        // its keys sorted, so maps with ids 3 and 7 give root 3.
        if(rootMapId == -1 && maps.size() > 0) {
            rootMapId = maps.keyAt(0);
        }
        loadTarget.setMapRoot(rootMapId);
        MapData rootMap = maps.get(rootMapId);
        // No map, or a stored root that is not among them: the database gives nothing to show.
        if(rootMap == null) {
            callback.onInitFailed(fileErrorMessage.replace("%%1", "ralnono.db"));
            return;
        }
        Log.d("RALNONO_MAP", "The root map is "+rootMap.getName()+" ("+rootMap.getId()+")");

        if(cancelled) {
            return;
        }


        // load zones
        SparseArray<GfxZone> zones = new SparseArray<GfxZone>(0);
        // The path is the data directory, then the MAPDATA package directory, then the zones file
        // name.
        File file = new File(initProvider.getDataDirPath() + "/" + EPackageType.MAPDATA.getDirName() + "/" + MapConstants.ZONES_FILE_NAME);

        // A missing zones file is not an error: zones stays an empty array and loading continues.
        if (file.exists() && file.isFile()) {
            zones = parseZones(file);
            if (zones != null) {
                Log.d("RALNONO_ZONES", zones.size() + " zones found");
                // Build the zones index
                for (int i=0; !cancelled && i<zones.size(); i++) {
                    GfxZone gfxZone = zones.valueAt(i);
                    // Retrieve the map of the zone
                    MapData map = maps.get(gfxZone.getMapID());
                    // A zone whose map is not loaded stays in zones but is indexed on no tile, and
                    // tiles at a zoom level the map lacks are skipped.
                    if (map != null) {
                        // Add a reference of the zone to each of its tile
                        for (TileIndex tileIndex : gfxZone.getTileIndex()) {
                            ZoomLevelIndex zoomLevel = map.getZoomLevel(tileIndex.zoom);
                            if (zoomLevel != null) {
                                zoomLevel.addZone(new Point(tileIndex.x, tileIndex.y), gfxZone);
                            }
                        }
                    }
                }
            } else {
                // parseZones returned null, so the message names the zones file rather than the
                // database.
                callback.onInitFailed(fileErrorMessage.replace("%%1", MapConstants.ZONES_FILE_NAME));
            }
        } else {
            Log.d("zones", "No zones file found");
        }

        if(cancelled) {
            return;
        }

        // Zones reach the target only after indexing, so the zoom levels already reference them.
        loadTarget.setZones(zones);

        callback.onInitDone(rootMap);
	}

	/**
	 * The failure is reported at once instead of waiting for load() or parseZones() to reach their
	 * next check of the flag.
	 */
	public void cancel() {
        cancelled = true;
        callback.onInitFailed(canceledMessage);
	}

    /**
     * Returns zones keyed by zone id, or null if the file cannot be opened or parsed. After a
     * cancel it returns the zones converted so far.
     */
    private SparseArray<GfxZone> parseZones(File file) {
        SparseArray<GfxZone> gfxZones;
        // The file is closed on every path.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Try to parse the zones file
            PBMapZones zones = PBMapZones.parseFrom(in);
            // Convert zones to our format
            gfxZones = new SparseArray<GfxZone>(zones.getZonesCount());

            for (PBMapZone zone : zones.getZonesList()) {
                if(cancelled) {
                    break;
                }
                ArrayList<PointF> vertices = new ArrayList<PointF>(zone.getPointsCount());
                // Copy vertices
                for (PBMapPoint vertex : zone.getPointsList()) {
                    vertices.add(new PointF(vertex.getX(), vertex.getY()));
                }
                ArrayList<TileIndex> tileIndices = new ArrayList<TileIndex>(zone.getTilesCount());
                // Calculate tile indices
                for (PBMapTile tile : zone.getTilesList()) {
                    // Each tile index carries the zone's map id as well as its x, y and zoom.
                    tileIndices.add(new TileIndex(zone.getMapId(), tile.getX(), tile.getY(), tile.getZoom()));
                }
                // Create zone object
                GfxZone gfxZone = new GfxZone(zone.getId(), zone.getExternalId(), zone.getMapId(),
                        zone.getCenter().getX(), zone.getCenter().getY(), zone.getWidth(), zone.getHeight(), zone.getRotation(),
                        vertices, !zone.getHidden(), tileIndices);

                // Manage action parameters
                if (zone.hasActionType()) {
                    // The action is set only when the field is present; the raw type value is
                    // mapped through EZoneAction.
                    gfxZone.setActionParam(EZoneAction.getFromValue(zone.getActionType()), zone.getActionParameter());
                }

                // Display data
                String label = null;
                String extraData = null;
                String beaconId = null;
                String imagePath = null;

                if (zone.hasLabel())
                    label = zone.getLabel();
                if (zone.hasExtraData())
                    extraData = zone.getExtraData();
                if (zone.hasBeaconId())
                    beaconId = zone.getBeaconId();
                if (zone.hasImagePath())
                    imagePath = zone.getImagePath();

                String text = null;
                if (zone.hasText())
                    text = zone.getText();
                Float value = null;
                if (zone.hasValue())
                    value = zone.getValue();
                String street = null;
                if (zone.hasStreet())
                    street = zone.getStreet();
                String direction = null;
                if (zone.hasDirection())
                    direction = zone.getDirection();
                String postalCode = null;
                if (zone.hasPostalCode())
                    postalCode = zone.getPostalCode();
                String city = null;
                if (zone.hasCity())
                    city = zone.getCity();
                Float latitude = null;
                if (zone.hasLatitude())
                    latitude = zone.getLatitude();

                // The argument order differs from the order the fields are read in, with street
                // passed last.
                gfxZone.setExtras(label, extraData, beaconId, imagePath, text,
                        value, direction, postalCode, city, latitude, street);

                // Keyed by zone id, so a repeated id replaces the earlier zone.
                gfxZones.put(gfxZone.getID(), gfxZone);
            }
        } catch (Exception e) {
            // Any I/O or parse exception is logged and turned into a null result.
            Log.d("zones", "Unable parse protobuf file :", e);
            gfxZones = null;
        }
        return gfxZones;
    }
}
