package com.ralnono.map;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.IMapData;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.threading.ProgressAsyncTask;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.utils.CoordinateConverter;

import java.lang.ref.WeakReference;

/**
 * Holds the displayed map, its center, zoom and rotation. Listener events are queued as pending
 * flags and only delivered by notifyPendingEvents.
 */
public class MapDataManager
{
	private static final String TAG = "MapDataManager";

	/**
	 * The rotation angle of the map
	 */
	float rotation = 0;

	/**
	 * The center position of the map centered view
	 */
	private PointD mapCenter = new PointD();


	/**
	 * a Zoom utility class
	 */
	private ZoomController zoomController;
	
	
	/**
	 * specifies if the map is clamped to bounds 
	 * false will allow you to shift far away from map data 
	 */
	private boolean clampToBounds = true;
	
	/**
	 * a navigation pivot point for map translation
	 */
	Point pivot = new Point();

	/**
	 * a scale for the current on going display
	 */
	double lastScale = -1;
	
	/**
	 * The map data in use
	 */
	private MapData mapData;

	/**
	 * A weak reference, so this manager does not keep the view alive.
	 */
	private WeakReference<com.ralnono.map.MapView> mapViewRef;

	private boolean mapReady = false;

	/*
	 * vars which indicate weither a map pending event should be notified.
	 * events are notified after loading is finished & surfaceview is ready
	 */

	private boolean mapChangedPending = false;
	/**
	 * Each pending flag is set by a change and cleared by notifyPendingEvents just before its
	 * callback runs.
	 */
	private boolean mapMovedPending = false;
	private boolean mapReleasedPending = false;
	private boolean zoomEndPending = false;
	
	/**
	 * the zoom that lastScale was computed for
	 */
	float cachedZoom = -1;

	/**
	 * Runs on its own thread, one step per entry of COS_SQUARE_THETA. It changes rotation, center
	 * and zoom while the view may be reading them.
	 */
	private class MapAnimator implements Runnable
	{
		private final int stepCount = CommonConstants.COS_SQUARE_THETA.length;
		final float baseScale = 2.0f;

		/** The rotation delta */
		private float rotationDelta;
		private double deltaX;
		private double deltaY;
		private float zoomDelta;

		/** A shift from last map position in pixels */
		private int pixelX;
		private int pixelY;
		/** The final zoom Level */
		private float targetZoom;
		/** Set here, not in run, so that a cancel before the thread starts is kept. */
		private volatile boolean running = true;
		/** Modes as a way to turn on/off mode animations */
		private boolean rotating;
		private boolean translating;
		private boolean zooming;
		private boolean shifting;

		private PointD center;

		/**
		 * the animation duration in milliseconds
		 */
		private int duration;

		public MapAnimator(int duration)
		{
			this.duration = duration;
		}

		public void setRotationDelta(float rotationDelta)
		{
			Log.d(TAG, "Animation angle with delta: " + rotationDelta);
			rotating = true;
			this.rotationDelta = rotationDelta;
		}

		public void setCenterDelta(PointD center, double deltaX, double deltaY)
		{
			translating = true;
			this.center = center;
			this.deltaX = deltaX;
			this.deltaY = deltaY;
		}

		public void setPixelDelta(int x, int y)
		{
			shifting = true;
			this.pixelX = x;
			this.pixelY = y;
		}

		public void setTargetZoom(float targetZoom)
		{
			zooming = true;
			this.targetZoom = targetZoom;
			this.zoomDelta = targetZoom - zoomController.getZoom();
		}

		public void cancel()
		{
			this.running = false;
		}

		@Override
		public void run()
		{
			// Integer division, e.g. 500 ms over 20 steps sleeps 25 ms per step. A duration
			// shorter than the step count gives 0 ms sleeps.
			long stepSleep = duration / stepCount;

			boolean toggle = true;

			int currentStep = 0;
			// stops when cancelled, finished or when the renderer reports an interaction
			while (running && currentStep < CommonConstants.COS_SQUARE_THETA.length
					&& !mapViewRef.get().getMapRenderer().isTouchDown() && running)
			{
				if (rotating)
				{
					rotation = ((rotation + rotationDelta / CommonConstants.COS_SQUARE_THETA.length) % 360f + 360f) % 360f;
				}
				if (translating)
				{
					// adjust delta according to the path taken
					double calculatedDX = deltaX / CommonConstants.COS_SQUARE_THETA_SUM;
					// Dividing by the sum of the weights makes the weighted steps add up to the
					// full delta, since sum(w[i] * d / sum) = d.
					double calculatedDY = deltaY / CommonConstants.COS_SQUARE_THETA_SUM;

					// modulate the movement
					center.x += (float) CommonConstants.COS_SQUARE_THETA[currentStep] * calculatedDX;
					center.y += (float) CommonConstants.COS_SQUARE_THETA[currentStep] * calculatedDY;

					moveMapCenter(center);
				}
				if (zooming)
				{
					// Zoom moves in equal steps, e.g. from 3 to 5 over 20 steps is 0.1 per step.
					float stepZoom = zoomController.getZoom() + (zoomDelta / CommonConstants.COS_SQUARE_THETA.length);
					// set the nearest integer to avoid blurred display
					if (currentStep == CommonConstants.COS_SQUARE_THETA.length - 1)
					{
						stepZoom = targetZoom;
					}
					// Float steps can overshoot the target, so the value is pinned to it.
					if ((zoomDelta < 0 && stepZoom < targetZoom) || (zoomDelta > 0 && stepZoom > targetZoom))
					{
						stepZoom = targetZoom;
					}
					zoomController.setZoomClamped(stepZoom);
				}
				if (shifting)
				{
					if (toggle)
					{
						Point currentPixel = new Point(pixelX, pixelY);

						// Reads only the second half of the table, one entry per two steps. With a
						// length of 20, step 0 reads index 10 and step 18 reads index 19, so the
						// index stays inside the table.
						int index = currentStep / 2 + CommonConstants.COS_SQUARE_THETA.length / 2;
						// Compound assignment casts back to int, so each scaled shift is truncated
						// toward zero.
						currentPixel.x *= CommonConstants.COS_SQUARE_THETA[index];
						currentPixel.y *= CommonConstants.COS_SQUARE_THETA[index];

						moveMapByPixels(currentPixel);
					}
					// Alternates, so the pixel shift is applied only on even steps.
					toggle = toggle ? false : true;

				}
				try
				{
					Thread.sleep(stepSleep);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				currentStep++;
			}

			/**
			 * as events will be pending, then we notify on next display refrsh
			 */
			if (zooming)
			{
				setZoomEndPending(true);
			}
			if (shifting || translating)
			{
				setMapReleasedPending(true);
			}
		}

	}

	private MapAnimator animator;

	// ------------------------------------------------
	// Methods
	// ------------------------------------------------

	/**
	 * Default constructor
	 * 
	 * @param mapView
	 *            MapView
	 */
	public MapDataManager(MapView mapView)
	{
		this.mapViewRef = new WeakReference<MapView>(mapView);
	}

	
	

	/**
	 * Set the new center of the map
	 * 
	 * @param mapCenter
	 *            the new center, or null for the map's start center
	 */
	synchronized void setMapCenter(PointD mapCenter)
	{
		Log.d(TAG, "changeMapCenter(" + (mapCenter != null ? mapCenter.toString() : "null") + ")");
		// Null means the map's start center, which is divided by the map scale before storing.
		if (mapCenter == null)
		{
			PointD center = mapData.getStartCenterPosition();
			this.mapCenter.set(center.x / mapData.getScale(), center.y / mapData.getScale());
		}
		else
		{
			this.mapCenter.set(mapCenter);
		}
	}

	/**
	 * Set the new map and center it a the same time
	 * 
	 * @param mapId
	 *            the map identifier
	 * @param center
	 *            the new centering
	 * @param animate
	 *            add and animation on the map
	 */
	synchronized void changeMapAndCenter(int mapId, PointD center, boolean animate, int duration)
	{
		Log.d(TAG, "changeMapCenter(" + mapId + ", " + (center != null ? center.toString() : "null") + ")");
		boolean mapChanged = false;

		// A reload happens only for a different id. If the id is unknown, mapChanged stays false
		// and the current map is kept.
		if (mapId != mapData.getId())
		{
			mapChanged = loadMap(mapId);
		}

		if (animate)
		{
			// Passing the current zoom and rotation leaves both unchanged, so only the translation
			// is animated.
			startAnimation(duration, center, null, null, getZoom(), rotation);
		}
		else if (center == null && mapData.getStartCenterPosition() == null)
		{
			// A map without a start position opens fitted and centred, as at the start.
			fitMapToScreen();
		}
		else
		{
			setMapCenter(center);
		}
		
		// Exactly one of the two events is queued: a map change replaces the release event.
		if (mapChanged)
		{
			setMapChangedPending(true);
		}else{
			setMapReleasedPending(true);
		}

	}

	/**
	 * Change the map center, map id, zoom level and rotation at the same time
	 * 
	 * @param mapId
	 *            the map identifier
	 * @param center
	 *            the new centering
	 * @param zoomLevel
	 *            the zoom level
	 * @param angle
	 *            the map rotation angle
	 * @param animate
	 *            add an animation to the map
	 */
	synchronized void changeMapCenterAndZoom(int mapId, PointD center, float zoomLevel, float angle, boolean animate,int duration)
	{
		boolean mapChanged = false;

		if (mapId != mapData.getId())
		{
			mapChanged = loadMap(mapId);
		}
		if (animate)
		{
			startAnimation(duration, center, null, null, zoomLevel, angle);
		}
		else
		{
			setMapCenter(center);
			zoomController.setZoomClamped(zoomLevel);
			rotation = angle;
		}
		
		if (mapChanged)
		{
			setMapChangedPending(true);
		}else{
			setMapReleasedPending(true);
		}
	}

	/**
	 * Shift the map center
	 * 
	 * @param mapCenter
	 *            the shifted center
	 */
	public void moveMapCenter(PointD mapCenter)
	{
		// Under clamping, a center outside the bounds is rejected whole and the old center stays.
		// Zooms above the data maximum use the maximum level's bounds.
		if (clampToBounds)
		{
			// check for Bounds contains the selected screen point
			if (zoomController.getZoom() > zoomController.getMaxLevel())
			{
				if (mapData.getMapBounds(zoomController.getMaxLevel()).contains((float) mapCenter.x, (float) mapCenter.y))
				{
					this.mapCenter.set(mapCenter);
				}
			}
			else
			{
				if (mapData.getMapBounds((int) zoomController.getZoom()).contains((float) mapCenter.x, (float) mapCenter.y))
				{
					this.mapCenter.set(mapCenter);
				}
			}
		}
		else
		{
			this.mapCenter.set(mapCenter);
		}
	}

	/**
	 * Shift the center of the map by specified pixels
	 * <p>
	 * Reference gravity point to the center of the screen and then displace the
	 * specified point by the corresponding amount from original screen center
	 * Update the new map center accordingly
	 * </p>
	 * 
	 * @param screenPoint
	 *            the shift in screen pixels
	 */
	public void moveMapByPixels(Point screenPoint)
	{
		if (mapReady)
		{
			// get the current center of the map
			PointD currentCenter = new PointD(mapCenter);

			// divide shift point according to current zoom level
			PointF shiftPoint = CoordinateConverter.pointToPointFDivided(screenPoint, zoomController.getZoom());
			PointD mapTarget = new PointD(shiftPoint.x + currentCenter.x, shiftPoint.y + currentCenter.y);

			if (clampToBounds)
			{
                // Rounds up, e.g. zoom 3.2 uses the bounds of level 4, capped at the data maximum.
                int zoom = (int)Math.ceil(zoomController.getZoom());
                if (zoom >= zoomController.getMaxLevel())
                {
                    zoom = zoomController.getMaxLevel();
                }
				RectF currentMapZoomBounds = mapData.getMapBounds(zoom);

				if(currentMapZoomBounds != null)
				{
					// From inside the bounds, the full move is tried first. If that fails, it
					// slides along the one axis that stays inside, so the view does not stick at
					// an edge.
					if(currentMapZoomBounds.contains((float)currentCenter.x, (float)currentCenter.y))
					{
						if(currentMapZoomBounds.contains((float)mapTarget.x, (float)mapTarget.y))
						{
							mapCenter.set(mapTarget);
						}else{
							if(currentMapZoomBounds.contains((float)mapTarget.x, (float)currentCenter.y))
							{
								mapCenter.set(mapTarget.x, currentCenter.y);
							}else if(currentMapZoomBounds.contains((float)currentCenter.x, (float)mapTarget.y))
							{
								mapCenter.set(currentCenter.x, mapTarget.y);
							}
						}
					}else{
						// From outside the bounds, each axis moves only when the shift heads back
						// toward the bounds on that axis.
						PointD corrected = new PointD(currentCenter.x, currentCenter.y);
						if(shiftPoint.x > 0 && currentMapZoomBounds.left > currentCenter.x || shiftPoint.x < 0 && currentMapZoomBounds.right < currentCenter.x)
						{
							corrected.x = mapTarget.x;
						}
						if(shiftPoint.y > 0 && currentMapZoomBounds.top > currentCenter.y || shiftPoint.y < 0 && currentMapZoomBounds.bottom < currentCenter.y)
						{
							corrected.y = mapTarget.y;
						}
						mapCenter.set(corrected);
					}
				}
			}
			else
			{
				mapCenter.set(mapTarget);
			}
		}
	}

	/**
	 * Set the new map identifier
	 * <p>
	 * Try to load specified map. Load if found and return true. If not found,
	 * return false.
	 * </p>
	 * 
	 * @param mapId
	 *            the map identifier
	 */
	private boolean loadMap(int mapId)
	{
		Log.d(TAG, "changeMap(" + mapId + ")");

		// An unknown id leaves the current map and the zoom bounds untouched.
		boolean mapChanged = false;

		IMapData newMapData = InitProvider.getInstance().getMap(mapId);
		if (newMapData != null)
		{
			mapData = (MapData) newMapData;
			Log.d(TAG, "map changed to : " + mapData.toString());
			mapChanged = true;
			// set map bounds with the new values
			zoomController.setLevelBounds(mapData.getZoomMin(), mapData.getZoomMax());
		}

		return mapChanged;
	}

	protected ZoomController getZoomController()
	{
		return zoomController;
	}

	public MapData getMapData()
	{
		return mapData;
	}

	public int getMapId()
	{
		return mapData != null ? mapData.getId() : -1;
	}

	public String getMapName()
	{
		return mapData != null ? mapData.getName() : null;
	}

	public float getMapScale()
	{
		return mapData != null ? mapData.getScale() : -1;
	}

	public boolean isMapOriented()
	{
		return mapData != null ? mapData.isOriented() : false;
	}

	public float getMapAzimuth()
	{
		return mapData != null ? mapData.getAzimuth() : -1;
	}

	public PointD getMapCenter()
	{
		// Returns a copy, so callers cannot move the map through it.
		return new PointD(mapCenter);
	}

	/**
	 * clamp map to Data bounds
	 * 
	 * @param clampToBounds
	 *            true to clamp the map to its bounds
	 */
	public void setClampToBounds(boolean clampToBounds)
	{
		this.clampToBounds = clampToBounds;
	}

	/**
	 * Indicates weither the map should be clamped to map display or not
	 * 
	 * @return clampToBounds
	 */
	public boolean isClampToBounds()
	{
		return clampToBounds;
	}

	// ---------------------------------------------------
	// Init methods
	// ---------------------------------------------------

	public void initialize(final Activity activity)
	{
		Log.d(TAG, "Initializing MapDataManager");
		// Without the MAPDATA package, init fails at once and no loader is started.
		if (InitProvider.getInstance().hasPackage(EPackageType.MAPDATA))
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					MapLoader loader = new MapLoader(activity, InitProvider.getInstance(), MapDataManager.this);
					String message = activity.getString(R.string.ralnono_map_init_from_DB);
					ProgressAsyncTask async = new ProgressAsyncTask(activity, message, loader);
					async.setShowProgress(MapConstants.SHOW_PROGRESS_ON_MAP_LOAD);
					async.execute();
				}
			});
		}
		else
		{
			String error = activity.getString(R.string.ralnono_map_init_error_API);
			mapViewRef.get().notifyMapInitFailed(error);
		}
	}

	public void onInitDone(MapData mapData)
	{
		Log.d(TAG, "Initializing onInitDone");
		// Polls every 20 ms until the surface is sized, so fit-to-screen and centering below run
		// with known screen dimensions. This blocks the calling thread meanwhile.
		while (!mapViewRef.get().surfaceSized)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// init map
		this.mapData = mapData;
		Log.d(TAG, "Initial map set to : " + this.mapData.toString());

		int level = this.mapData.getDefaultZoomLevel();
		// set first defined zoom level according to the priority order in the
		// table
		while (level >= 0 && this.mapData.getZoomLevel(level) == null)
		{
			level--;
		}
		if (level >= 0)
		{
			zoomController = new ZoomController(level, this.mapData.getZoomMin(), this.mapData.getZoomMax());
			if (this.mapData.isFitToScreenActivated())
			{
				fitMapToScreen();
			}
			else
			{
				setMapCenter(null);
			}
			// mapReady, which gates moveMapByPixels, becomes true only if the view still exists.
			MapView ref = mapViewRef.get();
			if (ref != null)
			{
				mapReady = true;
				ref.notifyMapViewReady(this.mapData.getId(), this.mapData.getName());
			}
		}
		else
		{
			onInitFailed("No zoomlevel found for map " + this.mapData.getId());
		}
	}

	public void onInitFailed(String error)
	{
		Log.d(TAG, "Initializing onInitFailed");
		mapReady = false;
		mapViewRef.get().notifyMapInitFailed(error);
	}

	float getRotation()
	{
		return rotation;
	}

	void setRotation(float angleDegree, boolean animate, int duration)
	{
		// Normalizes into [0, 360), e.g. -90 becomes 270 and 450 becomes 90.
		angleDegree = angleDegree % 360f;
		if (angleDegree < 0)
			angleDegree += 360f;
		if (animate)
			startAnimation(duration, null, null, null, -1, angleDegree);
		else
			rotation = angleDegree;
	}

	// ---------------------------------------------------
	// Zoom Controller interface methods
	// ---------------------------------------------------	

	public float getZoom()
	{
		return zoomController.getZoom();
	}

	public int getMaxZoom()
	{
		if (zoomController != null)
		{
			return zoomController.getMaxBoundary();
		}
		else
		{
			return -1;
		}
	}

	public int getZoomOffset()
	{
		if (zoomController != null)
		{
			return zoomController.getZoomOffset();
		}
		else
		{
			return -1;
		}
	}

	void setZoom(float zoomLevel, boolean animate, int duration)
	{
		if (animate)
		{
			startAnimation(duration, null, null, null, zoomLevel, rotation);
		}
		else
		{
			zoomController.setZoomClamped(zoomLevel);
			setZoomEndPending(true);
		}
	}

	void zoomToRect(RectF mapRect, boolean animate, int duration)
	{
		// animate and duration are not used: the zoom is applied directly
		float width = mapRect.right - mapRect.left;
		double zoomLevel = CoordinateConverter.getZoomLevel(mapData.getScale(), width);
		zoomController.setZoomClamped((float) (zoomLevel));
	}

	void zoomIn(boolean animate, int duration)
	{
		float newZoom = zoomController.getZoom() + zoomController.getZoomStep();
		// The upper limit includes zoomOffset, so zoom-in can go past the data's maximum level.
		if (newZoom <= zoomController.getMaxBoundary())
		{
			setZoomRounded(newZoom, animate, duration);
		}
	}

	void zoomOut(boolean animate, int duration)
	{
		float newZoom = zoomController.getZoom() - zoomController.getZoomStep();
		if (newZoom >= zoomController.getMinLevel())
		{
			setZoomRounded(newZoom, animate, duration);
		}
	}

	/**
	 * zooms the map around a specified point
	 * 
	 * @param scaleFactor
	 *            the scale factor of the gesture
	 * @param zoomShift
	 *            the zoom shift to apply
	 * @param point
	 *            the focus point on screen
	 */
	void zoomAroundFocus(double scaleFactor, float zoomShift, PointF point)
	{
		// get the center point
		Point centerPt = CoordinateConverter.getScreenCenter();
		if(centerPt != null) {
			boolean canZoom = zoomController.shiftZoom(zoomShift);

			if (canZoom)
			{
				// This is the focus offset from the screen center. The center moves (1 -
				// 1/scaleFactor) of that offset, divided by 2^zoom. For example, 100 px right with
				// scale factor 2 gives 50 px, which at zoom 3 is 50 / 8 = 6.25 map units.
				PointD focusOffset = new PointD(point.x - centerPt.x, point.y - centerPt.y);

				double shiftX = (focusOffset.x - focusOffset.x / scaleFactor);
				double shiftY = (focusOffset.y - focusOffset.y / scaleFactor);
				// divide by zoom factor
				double divisor = Math.pow(2, zoomController.getZoom());
				PointD mapCoords = new PointD(shiftX / divisor, shiftY / divisor);

				// apply the change to center of the map locations
				mapCenter.offset(mapCoords.x, mapCoords.y);
			}
		}
	}

	void setZoomRounded(float zoomLevel, boolean animate, int duration)
	{
		// Animation and direct setting both use whole levels, e.g. 3.5 rounds to 4.
		int newZoom = Math.round(zoomLevel);
		if (animate)
		{
			startAnimation(duration, null, null, null, newZoom, rotation);
		}
		else
		{
			zoomController.setZoomClamped(newZoom);
			setZoomEndPending(true);
		}
	}

	void fitMapToScreen()
	{
		// Set zoom level as fit
		RectF boundsAt0 = new RectF(0, 0, MapConstants.TILE_WIDTH * mapData.getScale(), MapConstants.TILE_WIDTH * mapData.getScale());

		if (mapViewRef.get() != null)
		{
			zoomToRect(boundsAt0, false, 0);
		}

		// map center must be a center according to current zoom
		setMapCenter(mapData.getMapCenter((int) zoomController.getZoom()));
	}

	public void notifyPendingEvents()
	{
		// Events go out in a fixed order: changed, moved, released, zoom end. Each flag is cleared
		// before its callback, so a flag the callback sets again waits for the next call.
		if (mapChangedPending)
		{
			Log.d("RALNONO_MAP_API", "need to notify on map changed");
			mapChangedPending = false;
			notifyMapChanged();
		}
		if (mapMovedPending)
		{
			Log.d("RALNONO_MAP_API", "need to notify on map moved");
			mapMovedPending = false;
			notifyMapMoved();
		}
		if (mapReleasedPending)
		{
			Log.d("RALNONO_MAP_API", "need to notify on map released");
			mapReleasedPending = false;
			notifyMapReleased();
		}
		if (zoomEndPending)
		{
			Log.d("RALNONO_MAP_API", "need to notify on zoom end");
			zoomEndPending = false;
			notifyZoomEnd();
		}
	}

	public void setMapChangedPending(boolean mapChangedPending)
	{
		this.mapChangedPending = mapChangedPending;
	}

	public void setMapMovedPending(boolean mapMovedPending)
	{
		this.mapMovedPending = mapMovedPending;
	}

	public void setMapReleasedPending(boolean mapReleasedPending)
	{
		this.mapReleasedPending = mapReleasedPending;
	}

	public void setZoomEndPending(boolean zoomEndPending)
	{
		this.zoomEndPending = zoomEndPending;
	}

	// -----------------------------------------------------
	// Drag Drop Interface
	// -----------------------------------------------------
	public void dragMap(Point point)
	{
		moveMapByPixels(point);
		setMapMovedPending(true);
	}

	// -----------------------------------------------------
	// Notificatoin Interface
	// -----------------------------------------------------

	public void notifyZoomEnd()
	{
		mapViewRef.get().notifyZoomEnd((int) zoomController.getZoom());
	}

	public void notifyMapClicked()
	{
		mapViewRef.get().notifyMapClicked();
	}

	public void notifyMapMoved()
	{
		mapViewRef.get().notifyMapMoved();
	}

	public void notifyMapReleased()
	{
		mapViewRef.get().notifyMapReleased();
	}

	public void notifyMapChanged()
	{
		Log.d("RALNONO_MAP", "onMapChanged " + mapData.getName() + " (" + mapData.getId() + ")");

		mapViewRef.get().notifyMapChanged(mapData.getId(), mapData.getName());
	}

	// ---------------------------------------------------
	// Inner class
	// ---------------------------------------------------

	/**
	 * start transition animation on the map. This is part of MapDataManager as
	 * it is responsible of all events touching map data
	 */
	public void startAnimation(final int duration, final PointD center, final Point pos0, final Point pos1, final float zoomLevel, final float angleDegree)
	{
		// cancel only clears the running flag. The old thread stops at its next loop check and may
		// run one more step alongside the new one.
		if(animator != null)
		{
			animator.cancel();
			animator = null;
		}
		animator = new MapAnimator(duration);
		// run translation if center required
		if (center != null)
		{
			PointD centerOld = getMapCenter();
			// notify of initial point on an incremental basis
			double dX = center.x - centerOld.x;
			double dY = center.y - centerOld.y;
			animator.setCenterDelta(centerOld, dX, dY);
		}

		if (pos0 != null && pos1 != null)
		{
			// convert pixels to map pixels
			int diff_pos_X = (int) ((pos0.x - pos1.x) / AnimationConstant.ANIMATION_REDUX);
			int diff_pos_Y = (int) ((pos0.y - pos1.y) / AnimationConstant.ANIMATION_REDUX);
			animator.setPixelDelta(diff_pos_X, diff_pos_Y);
		}

		// A negative zoomLevel or an unchanged zoom skips zoom animation. Otherwise the target is
		// clamped into [minLevel, maxBoundary].
		if (zoomLevel >= 0 && zoomController.getZoom() != zoomLevel)
		{
			float finalZoom = zoomLevel;
			if (finalZoom > zoomController.getMaxBoundary())
			{
				finalZoom = zoomController.getMaxBoundary();
			}
			if (finalZoom < zoomController.getMinLevel())
			{
				finalZoom = zoomController.getMinLevel();
			}
			animator.setTargetZoom(finalZoom);
		}

		if (angleDegree != rotation)
		{
			// adjust angle between 0 and 360
			float rotDiff = 0;
			// Takes the shorter of the direct turn and the one wrapped by 360. For example, from
			// 10 to 350, the direct turn is 340 and the wrapped one is -20, so -20 is used; from
			// 350 to 10, the direct turn -340 becomes 20.
			if (Math.abs(angleDegree - rotation) < Math.abs(angleDegree - 360 - rotation))
			{
				rotDiff = angleDegree - rotation;
			}
			else
			{
				rotDiff = angleDegree - 360 - rotation;
			}
			if (rotDiff < -180)
			{
				rotDiff += 360;
			}
			animator.setRotationDelta(rotDiff);
		}
		// Each animation gets a new thread.
		new Thread(animator).start();
	}
}
