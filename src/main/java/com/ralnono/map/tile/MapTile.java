package com.ralnono.map.tile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;
import com.ralnono.map.MapConstants;
import com.ralnono.map.render.GfxZone;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.List;

/**
 * One map tile at a given zoom level, addressed by tile coordinates rather than pixels. It holds
 * an optional bitmap and zone list. Most IRTO members do nothing: every touch callback returns
 * RESULT_NOTHING.
 */
public class MapTile implements IRTO {
	
	public static final String TAG = "RALNONO_MAP_API_TILE";
	
	/**
	 * Loaded state.
	 */
	private boolean loaded = false;
	
	/**
	 * Bitmap loaded for tile.
	 */
	private Bitmap bitmap;
	
	/**
	 * Tile bounds
	 */
	private Rect bounds;

	/**
	 * Plan 3d get by jpct.
	 */
	private Object3D plane3D;
	
	/**
	 * Is added in 3D engine. Used to know if we did draw3D once
	 */
	private boolean added3D = false;
	
	/**
	 * The world the plane was added to, which freeResources takes it out of.
	 */
	private World world;
	
	/**
	 * The Map id
	 */
	private int mapId;
	
	/**
	 * Tile zoom level
	 */
	private int zoomLevel;
	
	/**
	 * Tile origin
	 */
	private Point origin;
	
	/**
	 * Zones creating the tile.
	 */
	private List<GfxZone> zones;
	
	/**
	 * Render mode
	 */
	private ERenderMode renderMode;
	
	public MapTile(int mapId, int zoomLevel, Point origin) {
		this(mapId, zoomLevel, origin.x, origin.y);
	}
	
	public MapTile(int mapId, int zoomLevel, int originX, int originY) {
		this(mapId, zoomLevel, originX, originY, null, null);
	}
	
	public MapTile(int mapId, int zoomLevel, int originX, int originY, Bitmap bitmap) {
		this(mapId, zoomLevel, originX, originY, bitmap, null);
	}
	
	public MapTile(int mapId, int zoomLevel, int originX, int originY, List<GfxZone> zones) {
		this(mapId, zoomLevel, originX, originY, null, zones);
	}
		
	public MapTile(int mapId, int zoomLevel, int originX, int originY, Bitmap bitmap, List<GfxZone> zones) {
		this.origin = new Point(originX, originY);
		this.zoomLevel = zoomLevel;
		this.mapId = mapId;
		this.bitmap = bitmap;
		this.zones = zones;
	}
	
	/**
	 * Format "mapXX_Y_a_b" where XX : map id; Y : zoom level ; a : x coordinate of the tile ; b : y coordinate .
	 */
	@Override
	public String toString()
	{
		// For example, map 3, zoom 2 and origin (5,7) give "map3_2_5_7". This differs from the
		// cache key built in TileRepository, which has no "map" prefix.
		return "map"+mapId+"_"+zoomLevel+"_"+origin.x+"_"+origin.y;
	}
	
	/**
	 * Retrieve the origin in tile coordinates. (Not in pixels)
	 * @return a point
	 */
	public Point getOrigin() {
		// This is the tile's own Point, so changing it changes the tile and its toString.
		return origin;
	}
	
	/**
	 * Retrieve the zoom level
	 * @return
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}
	
	/**
	 * Check if the Zone list is not null
	 * @return true if the zones is not null
	 */
	public boolean hasZoneList() {
		if (zones != null)
			return true;
		else
			return false;
	}

	/**
	 * Check if the zone list contains at least one Zone
	 * @return true if the zone list contains at least one
	 */
	public boolean hasZones() {
		if (zones != null && zones.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Set the zones
	 * @param zones
	 */
	public void setZones(List<GfxZone> zones) {
		this.zones = zones;
	}
	
	/**
	 * Get the zone list
	 * @return the zone list
	 */
	public List<GfxZone> getZones() {
		return zones;
	}
	
	/**
	 * The same list as getZones, typed for IRTO callers.
	 */
	public List<? extends IRTO> getRtoZones() {
		return zones;
	}
	
	/**
	 * Check if bitmap is not null
	 * @return true if the bitmap is not null
	 */
	public boolean hasBitmap() {
		if (bitmap != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Set the bitmap
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/**
	 * Retrieve the bitmap of the tile
	 * @return
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * Check if tile has been loaded
	 * @return loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Set tile loaded state
	 * @param loaded
	 */
	public void setLoaded(boolean loaded) {
		// Only the change to loaded is logged.
		if (loaded) {
			Log.d(TAG, "Tile: " + toString() + " loaded");
		}
		
		this.loaded = loaded;
	}
	
	/**
	 * Set the tile bound
	 * @param bounds
	 */
	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}
	
	/**
	 * Retrieve the bounds
	 * @return the bounds or null
	 */
	public Rect getBounds() {
		return bounds;
	}

	//IRTO methods
	@Override
	public int getMapID() {
		return mapId;
	}
	
	@Override
	public int getRtoID() {
		// Every tile reports -1 here.
		return -1;
	}
	
	@Override
	public void setZoneOffset(PointF v) {
		
	}
	
	@Override
	public PointF getZoneOffset() {
		// Always null; callers must not dereference it.
		return null;
	}

	@Override
	public IRTO cloneRTO() {
		// Cloning always yields null.
		return null;
	}
	
	@Override
	public void setRenderMode(ERenderMode mode) {
		this.renderMode = mode;
	}
	
	public ERenderMode getRenderMode() {
		return renderMode;
	}

	@Override
	public void setResources(Resources resources) {
		
	}

	@Override
	public void draw(Canvas canvas, double scale, Point offset, float alpha) {
		// Drawing a recycled bitmap throws, so a tile whose bitmap the cache recycled draws
		// nothing. Scale, offset and alpha are not used, so bounds must already be in canvas
		// coordinates.
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, null, bounds, null);
		}
	}
	
	@Override
	public void draw3D(World world, IMapData map, double scale, float alpha) {
		// The plane is built only on the first call that finds a bitmap. A bitmap set later is not
		// reflected in 3D.
		if (!added3D && hasBitmap()) {
			added3D = true;
			this.world = world;
			
			Texture texture = new Texture(getBitmap(), false);
			texture.compress();
			// Each tile has its own texture, named after it: "tile_map20_0_0_0" for map 20, zoom 0,
			// tile (0,0). setTexture below must match.
			TextureManager.getInstance().addTexture("tile_" + this, texture);

			// One quad scaled to 256, the size of a zoom 0 tile in world units, the level drawn in
			// 3D. The translate moves it by half that size past the tile's origin.
			plane3D = Primitives.getPlane(1, MapConstants.TILE_WIDTH);
			plane3D.setName("tile");
			plane3D.translate(128 + MapConstants.TILE_WIDTH * origin.x, 128 + MapConstants.TILE_WIDTH * origin.y, 0);
			plane3D.setTexture("tile_" + this);
			plane3D.strip();
			
			plane3D.build();
			world.addObject(plane3D);
		}
	}
	
	@Override
	public ISObject3D get3DObject() {
		return null;
	}
	
	@Override
	public void freeResources() {
		// The plane and its texture leave the world and the manager; the next draw3D adds them again.
		if (plane3D != null) {
			world.removeObject(plane3D);
			// A destroyed surface flushed the textures already.
			if (TextureManager.getInstance().containsTexture("tile_" + this)) {
				TextureManager.getInstance().removeTexture("tile_" + this);
			}
			plane3D = null;
			added3D = false;
		}
	}

	@Override
	public ETouchObjectResult onTouchDown(Touch t) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchUp(Touch t) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchMove(Touch t) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchPointerDown(Touch t) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public ETouchObjectResult onTouchPointerUp(Touch t) {
		return ETouchObjectResult.RESULT_NOTHING;
	}

}
