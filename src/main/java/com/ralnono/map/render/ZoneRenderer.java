package com.ralnono.map.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.SparseArray;

import com.ralnono.common.IMapData;
import com.ralnono.common.IZone;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.GenericRenderer;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.ColorUtils;
import com.ralnono.common.utils.Log;
import com.ralnono.init.InitProvider;
import com.ralnono.map.AnimationConstant;
import com.ralnono.map.MapConstants;
import com.ralnono.map.MapView;
import com.ralnono.map.entities.MapData;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Draw Zones on a map.
 */
public class ZoneRenderer extends GenericRenderer {
    private static final String TAG = "ZoneRenderer";
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private WeakReference<MapView> mapViewRef;

    // Renderer method variables
    private double scale = 1.0f;
    private Point offset = new Point(0, 0);

    // List of Zones
    private List<GfxZone> zones = null;
    
    // Map of Zones indexed by zoom level, used only in 3D
    private SparseArray<SparseArray<GfxZone>> zonesByZoomLevel = null;
    private int currentZoomLevel;
    private int maxZoomLevel;

    private Resources resources = null;

    // Touch tracker
    private TileMapRenderer touchTracker = null;

    private int pendingZoomLevel;

    private World world;

    /**
     * Constructor
     * 
     * @param mapView the MapView
     * @param resources the resources to load images from
     * @param touchTracker the TileRenderer to track map's move
     */
    public ZoneRenderer(MapView mapView, Resources resources, TileMapRenderer touchTracker) {
        super(GfxZone.class);
        this.resources = resources;
        mapViewRef = new WeakReference<MapView>(mapView);

        this.touchTracker = touchTracker;
    }

    @Override
    public void setRenderMode(ERenderMode renderMode) {
        if (renderMode == ERenderMode.RENDER_MODE_3D) {
            // The textures are named by their color value in decimal text. They are registered
            // once, before the mode switch in the base class, and shared by every view.
            Texture whiteTexture = new Texture(1, 1, ColorUtils.toRGBColor(-1));
            whiteTexture.compress();
            Texture selectedTexture = new Texture(1, 1, ColorUtils.toRGBColor(MapConstants.DEFAULT_ZONE_SELECTED_COLOR));
            selectedTexture.compress();

            if (!TextureManager.getInstance().containsTexture("-1")) {
                TextureManager.getInstance().addTexture("-1",
                        whiteTexture);
                TextureManager.getInstance().addTexture(MapConstants.DEFAULT_ZONE_SELECTED_COLOR + "",
                        selectedTexture);
            }
        }
        super.setRenderMode(renderMode);
    }
    

    /**
     * Only used in 3D: creates all zones from the current map's data.
     * Every zone is put in a SparseArray indexed by zoom level; loadZones then puts
     * the zones of one level into the zones variable.
     * @see #loadZones(int)
     */
    public void createZones(){
        long start = System.currentTimeMillis();
        Log.d(TAG, "Creating 3D zones for current map");
        MapData mapData = (MapData) mCurrentMap;
        if (null == zonesByZoomLevel){
            zonesByZoomLevel = new SparseArray<SparseArray<GfxZone>>();
        }else{
            zonesByZoomLevel.clear();
        }

        // Both bounds are inclusive, so every level from zoomMin to zoomMax must exist in the map
        // data.
        for (int i = mapData.getZoomMin(); i <= mapData.getZoomMax(); ++i) {
            SparseArray<GfxZone> levelZones = mapData.getZoomLevel(i).getZonesById();
            // The array returned by getZonesById is stored itself, not a copy, so the GfxZone
            // objects are shared with the map data.
            zonesByZoomLevel.put(i, levelZones);
            // Init the drawinfos for each zone
            for (int j = 0; j < levelZones.size(); ++j) {
                GfxZone gfxZone = levelZones.valueAt(j); 
                gfxZone.setRenderMode(getRenderMode());
                gfxZone.init3D(mCurrentMap.getMapScale());
            }
        }
        Log.d(TAG, "Zones created in "+(System.currentTimeMillis()-start)+" ms");
    }
    
    @Override
    public void setCurrentMap(IMapData mapData) {
        // Zones are rebuilt only when the map ID actually changes, so setting the same map again
        // keeps the loaded zones.
        int prevMapID = mCurrentMapID;
        super.setCurrentMap(mapData);
        int newMapID = mCurrentMapID;
        //only in 3D
        if (mapViewRef.get() != null && mapViewRef.get().isMap3D() ){
            //Clear previous map zones if any
            if (prevMapID!=newMapID){
                if (world != null){
                    clearZones(world);
                }
                //Create new map zones
                createZones();
                // The value -1 matches no floored zoom level, so the next draw3D always loads
                // zones for the new map.
                currentZoomLevel = -1;
                maxZoomLevel = mapViewRef.get().getMapDataManager().getMaxZoom(); 
            }
        }
    }
    
    
    private void clearZones(World world) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "Clearing zones at "+dateFormat.format(new Date(System.currentTimeMillis())));
        Log.d(TAG, "Clearing old zones");
        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                zones.get(i).clear3DZone(world);
            }
            // Only the active list is emptied. The GfxZone objects stay in zonesByZoomLevel so the
            // level can be loaded again later.
            zones.clear();
        }
        Log.d(TAG, "Zones cleared in "+(System.currentTimeMillis()-start));
    }

    private void loadZones(int zoomLevel) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "Loading zones for zoomLevel : "+zoomLevel+" at "+dateFormat.format(new Date(System.currentTimeMillis())));
        if (zones == null) {
            zones = new ArrayList<GfxZone>();
        }
        // SparseArray.get returns null for an absent level, so createZones must have filled this
        // level first. Zones are appended, so clearZones must run before this, or the list gets
        // duplicates.
        SparseArray<GfxZone> mapZones = zonesByZoomLevel.get(zoomLevel);
        for (int i = 0; i < mapZones.size(); i++) {
            GfxZone gfxZone = mapZones.valueAt(i);
            gfxZone.setResources(resources);
            gfxZone.setColor(((MapData)mCurrentMap).getZoneColor());
            zones.add(gfxZone);
        }
        Log.d(TAG, "Zones loaded in "+(System.currentTimeMillis()-start));
    }
    
    @Override
    public void draw3D(World world, double scale, float alpha) {
        // The last world passed in is kept. setCurrentMap uses it to remove the previous map's 3D
        // zones, and skips that step if draw3D has not run yet. A new world, built when the
        // surface changes size, gets the zones again: -1 makes the level below load once more.
        if (this.world!=world){
            this.world = world;
            currentZoomLevel = -1;
        }
        // The fractional zoom is floored, so zones are swapped only when the integer level
        // changes. At zoom 6.8 the level is 6, and nothing reloads until the zoom reaches 7.0 or
        // drops below 6.0.
        int newZoomLevel = (int) Math.floor(mapViewRef.get().getZoomLevel());
        if (newZoomLevel != currentZoomLevel) {
            // Reload the zones of the new level, capped at the max zoom level
            try {
                // The lock is held across clear and load so that draw and the touch handlers never
                // see the list half rebuilt.
                mRTOSema.acquire();
                currentZoomLevel = newZoomLevel;
                clearZones(world);
                // Levels above the cap reuse the deepest level's zones. With a max of 5 and a zoom
                // of 7.3, level 5 is loaded.
                if (currentZoomLevel > maxZoomLevel){
                    loadZones(maxZoomLevel);
                }
                else{
                    loadZones(currentZoomLevel);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mRTOSema.release();
            }
        }
        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                zones.get(i).draw3D(world, mCurrentMap, scale, alpha);
            }
        }
        super.draw3D(world, scale, alpha);
    }

    @Override
    public void draw(Canvas canvas, double scale, Point offset, float alpha) {
        this.scale = scale;
        this.offset = offset;
        // Draw all the zones
        if ((mIsDisplayed) && (zones != null)) {
            boolean isLocked = false;
            try {
                // tryAcquire is used instead of acquire so a 2D frame skips drawing the zones
                // while the list is being swapped, rather than blocking. super.draw still runs
                // either way.
                isLocked = mRTOSema.tryAcquire();
                if (isLocked) {
                    for (GfxZone zone : zones) {
                        zone.draw(canvas, scale, offset, alpha);
                    }
                }
            } finally {
                if (isLocked) {
                    mRTOSema.release();
                }
            }
        }
        super.draw(canvas, scale, offset, alpha);
    }

    /**
     * Set the collection of the zones to be rendered
     * 
     * @param zoneCollection The list of zones
     */
    public void setZones(List<GfxZone> zoneCollection) {
        try {
            this.mRTOSema.acquire();
            if (zoneCollection != null) {
                // A new list is built and then swapped in under the lock, so later changes to the
                // caller's list do not reach the renderer. A null argument removes all zones.
                List<GfxZone> newZones = new ArrayList<GfxZone>(zoneCollection.size());
                for (GfxZone zone : zoneCollection) {
                    zone.setResources(resources);
                    zone.setColor(((MapData)mCurrentMap).getZoneColor());
                    newZones.add(zone);
                }
                this.zones = newZones;
            } else {
                this.zones = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.mRTOSema.release();
        }
    }

    /*
     ********************************************************************************************
     * Overrides of GenericRenderer
     ********************************************************************************************/

    @Override
    public boolean addRTO(IRTO rto) {
        // Zones enter this renderer only through setZones or loadZones, so the generic add and
        // remove calls only log.
        Log.d(TAG, "ADD ZONE THIS SHOULD NEVER BE CALLED");
        return false;
    }

    @Override
    public void removeRTO(IRTO rto) {
        Log.d(TAG, "DEL ZONE THIS SHOULD NEVER BE CALLED");
    }

    @Override
    public boolean addRTOInZone(int zoneId, IRTO rto) {
        Log.d(TAG, "ADD OBJECT IN ZONE THIS SHOULD NEVER BE CALLED");
        return false;
    }

    @Override
    public void removeRTOFromZone(int zoneId, IRTO rto) {
        Log.d(TAG, "DEL OBJECT FROM ZONE THIS SHOULD NEVER BE CALLED");
    }

    @Override
    public void clearZone(int zoneId) {
        Log.d(TAG, "CLEAR ZONE : THIS SHOULD NEVER BE CALLED");
    }

    @Override
    public boolean onTouchDown(Touch touch) {
        boolean result = false;
        if (this.mIsTouchable && (this.zones != null)) {
            // The flag is cleared on touch-down so that a touch-up counts as a click unless the
            // flag is set in between.
            this.mHasMoved = false;
            try {
                this.mRTOSema.acquire();
                // Zones are tried in list order, and the first one that consumes the touch stops
                // the dispatch, so earlier zones win on overlaps.
                for (GfxZone zone : this.zones) {
                    zone.setOffset(this.offset, this.scale);
                    result = dispatchTouchDown(zone, touch, null);
                    if (result) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.mRTOSema.release();
            }
        }
        return result;
    }

    @Override
    public boolean onTouchMove(Touch touch) {
        boolean result = false;
        if (this.mIsTouchable && (this.zones != null)) {
            try {
                this.mRTOSema.acquire();
                for (GfxZone zone : this.zones) {
                    zone.setOffset(this.offset, this.scale);
                    result = dispatchTouchMove(zone, touch, null);
                    if (result) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.mRTOSema.release();
            }
        }
        return result;
    }

    @Override
    public boolean onTouchUp(Touch touch) {
        boolean result = false;
        if (this.mIsTouchable && (this.zones != null)) {

            try {
                this.mRTOSema.acquire();
                for (GfxZone zone : this.zones) {
                    zone.setOffset(this.offset, this.scale);
                    result = dispatchTouchUp(zone, touch, null);
                    if (result) {
                        break;
                    }
                }
                // The touch tracker is only told when a zone consumed the touch
                if (result) {
                    this.touchTracker.handleTouchUp(touch, true);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.mRTOSema.release();
            }
        }

        return result;
    }

    protected boolean dispatchTouchUp(IRTO rto, Touch touch, IZone targetZone) {
        // Take care : always called under a MutualExclusion context
        boolean result = false;
        final IRTOListener listener = this.mRTOListener;
        ETouchObjectResult touchResult;
        touchResult = rto.onTouchUp(touch);
        // Both notify results click or release the zone. Only the consume results return true, so
        // a RESULT_NOTIFY zone still lets later zones receive the touch-up, and the tracker is not
        // told.
        switch (touchResult) {
            case RESULT_NOTIFY_CONSUME:
                if (this.mHasMoved) {
                    // We just release the rto, we don't "click" it
                    if (listener != null) {
                        listener.onRTOReleased(rto, targetZone);
                    }
                } else {
                    // We click and release the rto
                    //Launch prog zone action here
                    GfxZone gfxZone = (GfxZone)rto;
                    // The zone's action runs before the listener hears of the click.
                    handleZoneAction(gfxZone);
                    if (listener != null) {
                        listener.onRTOClicked(rto, targetZone);
                    }
                }
                result = true;
                break;
            case RESULT_CONSUME:
                result = true;
                break;
            case RESULT_NOTIFY:
                if (this.mHasMoved) {
                    // We just release the rto, we don't "click" it
                    if (listener != null) {
                        listener.onRTOReleased(rto, targetZone);
                    }
                } else {
                    // We click and release the rto
                    //Launch prog zone action here
                    GfxZone gfxZone = (GfxZone)rto;
                    handleZoneAction(gfxZone);
                    if (listener != null) {
                        listener.onRTOClicked(rto, targetZone);
                    }
                }
                break;
            default:
                // Do nothing, just prevent warnings
                break;
        }
        return result;
    }

    /**
     * Handle the action of the clicked zone
     * 
     * @param gfxZone The zone
     */
    private void handleZoneAction(GfxZone gfxZone) {
        MapView mapView = mapViewRef.get();
        if (mapView != null) {
            EZoneAction action = gfxZone.getActionType();
            switch (action) {
                case DISPLAY_CHILD_MAP:
                    // Switch to the child map
                    int mapID = Integer.parseInt(gfxZone.getActionParam());
                    mapView.changeMap(mapID, false, false, false);
                    break;
                // No action is taken here for the parent map.
                case DISPLAY_PARENT_MAP:
                    break;
                case ZOOM_OUT:
                    // Zoom out one whole level and center the map on the zone in one animation,
                    // since a second animation would cancel the first
                    mapView.centerMap(gfxZone.getPosition(), Math.round(mapView.getZoomLevel() - 1), mapView.getRotationAngle(), true, AnimationConstant.DEFAULT_ANIMATION_DURATION);
                    break;
                case ZOOM_IN:
                    float zoomStep = 1.0f;
                    // The target is one level deeper than the current zoom, for example 3.4
                    // becomes 4.4.
                    float zoom = (mapViewRef.get().getZoomLevel() + zoomStep);
                    GfxZone zone = (GfxZone)InitProvider.getInstance().getZone(gfxZone.getRtoID());
                    // If the zone is unknown to InitProvider or has no position, the click does
                    // nothing.
                    if ((zone != null) && (zone.getPosition() != null)) {
                        mapViewRef.get().centerMap(zone.getPosition(), zoom, mapViewRef.get().getRotationAngle(), true,
                                AnimationConstant.DEFAULT_ANIMATION_DURATION);
                    }
                    // And zoom in
                    break;
                default:
                    // Other action types are passed on to the MapView with the zone ID and its raw
                    // parameter.
                    Log.d("zone", "Try to launch unknown action ...");
                    // We notify the action type instead
                    mapView.notifyZoneClicked(gfxZone.getID(), action, gfxZone.getActionParam());
                    break;
            }
        }
    }

    

}
