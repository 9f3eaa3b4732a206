package com.ralnono.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.GenericRenderer;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.InitProvider;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.entities.ViewMode;
import com.ralnono.map.render.EZoneAction;
import com.ralnono.map.render.GfxZone;
import com.ralnono.map.render.RendererComparator;
import com.ralnono.map.render.TileMapRenderer;
import com.ralnono.map.render.ZoneRenderer;
import com.ralnono.map.tile.MapTile;
import com.ralnono.map.tile.TileRepository;
import com.ralnono.map.tile.loader.FileTileLoader;
import com.ralnono.map.tile.loader.NetworkTileLoader;
import com.ralnono.map.utils.CoordinateConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class MapView extends GLSurfaceView
{
	private static final String logTag = MapView.class.getSimpleName();


	private Context context;

	MapDataManager mapDataManager;

	//the renderer lock is used to ensure thread safety when accessing the renderer list
	Semaphore rendererLock = new Semaphore(1);
	//the listener lock is used to ensure thread safety when accessing the listener
	Semaphore listenerLock = new Semaphore(1);

	TileRepository tileRepository;
	TileMapRenderer mapRenderer;
	ZoneRenderer zoneRenderer;
	
	List<IRenderer> renderers = new LinkedList<IRenderer>();
	/**
	 * Incremented for each renderer created here or by RTO registration, so renderers created
	 * later get higher priority values.
	 */
	int priorityCounter = 0;
	RendererComparator rendererComparator = new RendererComparator();
	private MapTouchHandler touchHandler;
	
	Integer backgroundColor = Color.WHITE;
	
	WeakReference<IMapListener> listenerRef;

	boolean mapSwitched = true;

	/** indicates wether this is a 2D or 3D view */
	private boolean map3D = false;

	/** indicates if the map view element have initialize everything it needs and is ready to be displayed */
	private boolean mapViewReady = false;
	
	boolean surfaceSized = false;
	
	private boolean rendering;


	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}
	public MapView(Context context)
	{
		super(context);
		initialize(context);
	}

	private void initialize(Context context)
	{
		Log.d(logTag, "Initializing MapView");

		this.context = context;

		// set the touch handler
		this.touchHandler = new MapTouchHandler();
		this.touchHandler.attach(context, this);
		this.setOnTouchListener(this.touchHandler);		

		this.mapDataManager = new MapDataManager(this);

		try
		{
			// Held weakly: the view does not keep the listener alive, and once it is collected,
			// notifications are skipped without notice. If the context does not implement
			// IMapListener, listenerRef stays null until setListener is called.
			listenerRef = new WeakReference<IMapListener>((IMapListener)context);
		}
		catch(final ClassCastException e)
		{
			Log.d(logTag, "The current context does not implement the IMapListener interface");
		}
		// The context must be an Activity. This cast is not caught, unlike the listener cast
		// above, which runs first so that an init failure reported at once reaches the listener.
		this.mapDataManager.initialize((Activity)context);

		// map3D is fixed at construction. Renderers and RTOs are stamped with the matching render
		// mode when they are added.
		if(this instanceof Map3DView)
		{
			this.map3D = true;
		}
	}

	private void initMapRenderer()
	{
		// initialize the loader chain and the tile repository
		this.tileRepository = new TileRepository(InitProvider.getInstance(), new FileTileLoader(new NetworkTileLoader()));
		// initialize the map renderer and add it to the renderers' list
		this.mapRenderer = new TileMapRenderer(this.tileRepository, this);
		// The map renderer takes the first priority value and the zone renderer the next one.
		this.mapRenderer.setPriority(priorityCounter++);
		this.addRenderer(this.mapRenderer);
	}

	private void initZoneRenderer()
	{
		// initialize the ZoneRenderer and add it
		this.zoneRenderer = new ZoneRenderer(this, this.getResources(), this.mapRenderer);
		zoneRenderer.setPriority(priorityCounter++);
		this.addRenderer(zoneRenderer);

		this.zoneRenderer.setCurrentMap(mapDataManager.getMapData());	// initialize the current map
	}

	@Override
	protected void onAttachedToWindow()
	{
		Log.d(logTag, "MapView attached to window");
		super.onAttachedToWindow();
	}
	@Override
	protected void onDetachedFromWindow()
	{
		Log.d(logTag, "MapView detached from window");
		super.onDetachedFromWindow();
	}
	@Override
	protected void finalize() throws Throwable
	{
		Log.d(logTag, "MapView finalizing");
		super.finalize();
	}

	void setViewSize(int width, int height)
	{
		CoordinateConverter.setScreenDimension(width, height);
		surfaceSized = true;
		// Rendering only starts here once the map is ready. Before that, only the screen
		// dimensions are recorded.
		if(mapViewReady)
		{
			startRendering();
		}
	}

	void reset()
	{
		// The map renderer exists only once the map is ready; a failed load leaves nothing to reset.
		if(this.mapRenderer == null)
		{
			return;
		}
		try
		{
			// Holding the draw semaphore keeps the map renderer from drawing while its content is
			// cleared and rendering is stopped.
			this.mapRenderer.getDrawSemaphore().acquire();

			this.mapRenderer.clear();
			this.stopRendering();

		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mapRenderer.getDrawSemaphore().release();
		}
	}

	public void setListener(IMapListener listener)
	{
		try
		{
			this.listenerLock.acquire();
			this.listenerRef = new WeakReference<IMapListener>(listener);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.listenerLock.release();
		}
	}
	public void removeListener()
	{
		try
		{
			this.listenerLock.acquire();
			// A reference holding null rather than a null field, so readers see get() return null
			// and skip the callback.
			this.listenerRef = new WeakReference<IMapListener>(null);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.listenerLock.release();
		}		
	}

	/**
	 * Returns null when a renderer for rtoClass already exists, since addRenderer refuses
	 * duplicates.
	 */
	private IRenderer createRenderer(Class<? extends IRTO> rtoClass, int priority, IRTOListener listener)
	{
		IRenderer renderer = null;

		// create the new renderer
		renderer = new GenericRenderer(rtoClass);
		renderer.setPriority(priority);
		if(listener != null)
		{
			renderer.setRTOListener(listener);
		}

		if(this.addRenderer(renderer))
		{
			// return the list and exit
			return renderer;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Callers must hold rendererLock. Matching is on the exact class, so a subclass of an RTO type
	 * never matches its parent's renderer.
	 */
	private IRenderer findRenderer(Class<? extends IRTO> rtoClass)
	{
		IRenderer renderer = null;
		for(IRenderer r : this.renderers)
		{
			if(r.getRTOClass() == rtoClass)
			{
				renderer = r;
				break;
			}
		}
		return renderer;
	}

	private void applyCurrentMap()
	{
		this.backgroundColor = this.mapDataManager.getMapData().getBackgroundColor();

		if(map3D)
		{
			((Map3DView)this).applyCurrentMap3D();
		}
		// apply the new slide settings
		this.setRendererAnimateOnRelease(this.mapDataManager.getMapData().isSlideActive());
		// One flag drives both settings: animate-on-release and the background.
		this.setRendererBackgroundEnabled(this.mapDataManager.getMapData().isSlideActive());
		
		if(this.mapDataManager.getMapData().getStartViewMode() == ViewMode.FIT_TO_SCREEN)
		{
		}
	}

	private void setRendererBackgroundEnabled(boolean enabled)
	{
		this.mapRenderer.setBackgroundEnabled(enabled);
	}
	private void setRendererAnimateOnRelease(boolean animate)
	{
		this.mapRenderer.setAnimateOnRelease(animate);
	}
	void setSlideActive(boolean slideActive)
	{
		this.mapDataManager.setClampToBounds(slideActive);
	}

	void updateZones(int x, int y)
	{
		if(!map3D)
		{
			// 2D only. The zone renderer is fed the zones of the tile under (x, y), and null when
			// no tile is there.
			MapTile visibleTile = this.mapRenderer.getTileAt(x, y);
			List<GfxZone> zones;
			if(visibleTile == null)
			{
				zones = null;
			}
			else
			{
				zones = visibleTile.getZones();
			}
			this.zoneRenderer.setZones(zones);  		
		}
	}

	public void onZoom(int startDistance, int endDistance, PointF zoomCenter)
	{
		// Pinch ratio converted to a base-2 zoom offset. For example, a distance going from 100 to
		// 200 gives a ratio of 2.0 and an offset of 1.0, and 100 to 50 gives 0.5 and -1.0. Equal
		// distances give an offset of 0 and no zoom.
		double distanceRatio = (double)endDistance / (double)startDistance;
		float offset = (float) (Math.log(distanceRatio) / Math.log(2.0));
		float currentZoom = this.mapDataManager.getZoom();
		if(offset != 0)
		{
			this.mapDataManager.zoomAroundFocus(distanceRatio, offset, zoomCenter);			
		}
		// Diagnostic only: logs any single pinch step that changed the zoom level by more than 2.
		if(Math.abs(currentZoom - this.mapDataManager.getZoom()) > 2)
		{
			Log.d("BUG", "Zoom level from " + currentZoom + " to " + this.mapDataManager.getZoom());
			Log.d("BUG", "old distance " + startDistance);
			Log.d("BUG", "new distance " + endDistance);
			Log.d("BUG", "Distance ratio = " + distanceRatio);
			Log.d("BUG", "Zoom offset = " + offset);
		}
	}
	
	TileMapRenderer getMapRenderer()
	{
		return this.mapRenderer;
	}

	public void runOnUiThread(Runnable r)
	{
		// With a non-Activity context, the runnable is dropped and never run.
		try
		{
			((Activity)this.context).runOnUiThread(r);
		}
		catch(ClassCastException e)
		{
			// not an activity
		}
	}

	public MapDataManager getMapDataManager()
	{
		return this.mapDataManager;
	}

	public boolean isMap3D()
	{
		return (this instanceof Map3DView);
	}

	public boolean isMapViewReady()
	{
		return this.mapViewReady;
	}



	/**
	 * Start rendering the map and the renderers
	 */
	public void startRendering()
	{
		tileRepository.resume();
		rendering = true;
	}

	/**
	 * Stop rendering the map and the renderers
	 */
	public void stopRendering()
	{
		// The tile repository exists only once the map is ready; a pause may come before that.
		// The pause frees the tiles, so the layers holding them are dropped and fetched again.
		if(tileRepository != null)
		{
			tileRepository.pause();
			mapRenderer.clear();
		}
		rendering = false;
	}

	/**
	 * Get the rendering state of the map
	 * @return True if the map is currently rendering, false otherwise
	 */
	public boolean isRendering()
	{
		return rendering;
	}



	// ================== RENDERERS ==================
	/**
	 * Add a renderer to the map view.
	 * @param renderer The renderer to add
	 * @return True if the renderer was successfully added, false otherwise
	 */
	public boolean addRenderer(IRenderer renderer)
	{
		if(renderer == null)
		{
			return false;
		}

		boolean result = true;
		try
		{
			this.rendererLock.acquire();
			// At most one renderer per RTO class. A second renderer for the same class is rejected
			// and false is returned.
			result = (this.findRenderer(renderer.getRTOClass()) == null);
			if(result)
			{
				renderer.setRenderMode(map3D ? ERenderMode.RENDER_MODE_3D : ERenderMode.RENDER_MODE_2D);
				this.renderers.add(renderer);
				// sort the list with the renderer comparator
				Collections.sort(this.renderers, this.rendererComparator);
				this.touchHandler.addRenderer(renderer);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}

		return result;
	}
	/**
	 * Remove a renderer from the map view: removes it from the list of known renderers.
	 * @param rtoClass The class of the renderer to remove
	 */
	public void removeRenderer(Class<? extends IRTO> rtoClass)
	{
		try
		{
			this.rendererLock.acquire();
			IRenderer renderer = this.findRenderer(rtoClass);
			if(renderer != null)
			{
				this.renderers.remove(renderer);
				this.touchHandler.renderers.remove(renderer);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
	}
	/**
	 * Clear any loaded resource or assets from a renderer. Clears all RTOs from the renderer, all stored, loaded assets, but keeps the
	 * renderer in the collection of known renderers.
	 * @param rtoClass The class of the renderer to clear
	 */
	public void clearRenderer(Class<? extends IRTO> rtoClass)
	{
		try
		{
			this.rendererLock.acquire();
			IRenderer renderer = this.findRenderer(rtoClass);
			if(renderer != null)
			{
				renderer.clear();
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}	
	}
	/**
	 * Clear all loaded map resources and assets. Clears all RTOs from all renderers, all stored, loaded assets.
	 * Renderers are still known.
	 */
	public void clearRenderers()
	{
		try
		{
			this.rendererLock.acquire();
			for(IRenderer r : this.renderers)
			{
				r.clear();
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}	
	}

	public void setTouchEnabled(Class<? extends IRTO> rtoClass, boolean enable)
	{
		try
		{
			this.rendererLock.acquire();
			
			// A null class applies the setting to every known renderer.
			if(rtoClass == null)
			{
				for(IRenderer r : this.renderers)
				{
					r.setTouchEnabled(enable);
				}
			}
			else
			{
				IRenderer renderer = this.findRenderer(rtoClass);
				if(renderer != null)
				{
					renderer.setTouchEnabled(enable);
				}				
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
	}
	public void setDisplayEnabled(Class<? extends IRTO> rtoClass, boolean enable)
	{
		try
		{
			this.rendererLock.acquire();
			
			if(rtoClass == null)
			{
				for(IRenderer r : this.renderers)
				{
					r.setDisplayEnabled(enable);
				}
			}
			else
			{
				IRenderer renderer = this.findRenderer(rtoClass);
				if(renderer != null)
				{
					renderer.setDisplayEnabled(enable);
				}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
	}

	public boolean setRTOListener(IRTOListener listener, Class<? extends IRTO> primitiveClass)
	{
		boolean result = false;
		boolean listenerSet = false;
		try
		{
			this.rendererLock.acquire();
			IRenderer renderer = this.findRenderer(primitiveClass);
			if(renderer != null)
			{
				listenerSet = true;
				renderer.setRTOListener(listener);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
		// The new renderer is created only after the finally block has released rendererLock,
		// because addRenderer acquires the same non-reentrant semaphore.
		if(!listenerSet)
		{
			result = (this.createRenderer(primitiveClass, priorityCounter++, listener) != null);
		}

		return result;
	}
	public boolean setPriority(Class<? extends IRTO> primitiveClass, int priority)
	{
		boolean result = false;
		boolean priorityChanged = false;
		try
		{
			this.rendererLock.acquire();
			IRenderer renderer = this.findRenderer(primitiveClass);
			if(renderer != null)
			{
				priorityChanged = true;
				renderer.setPriority(priority);
				Collections.sort(this.renderers, this.rendererComparator);
				this.touchHandler.sortRenderers();
			}			
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
		// As in setRTOListener, the renderer is created outside the lock. It gets the requested
		// priority, and priorityCounter is not advanced.
		if(!priorityChanged)
		{
			result = (this.createRenderer(primitiveClass, priority, null) != null);
		}

		return result;
	}

	/**
	 * Add a RTO to the map, rendered and controlled by the appropriate renderer.
	 * The map will automatically create a renderer if the RTO type is unknown.<br>
	 * The renderer is associated with the RTO's exact class: RTOs of a subclass
	 * are handled by a separate renderer.
	 * @param primitive The RTO to add
	 * @return True if the RTO was successfully added, false otherwise
	 */
	public boolean addRTO(IRTO primitive)
	{
		return this.addRTOInZone(-1, primitive);
	}
	/**
	 * Remove a RTO from the map view.
	 * @param primitive The primitive to remove from the map
	 */
	public void removeRTO(IRTO primitive)
	{
		this.removeRTOFromZone(-1, primitive);
	}
	/**
	 * Add a RTO, linked to a graphic zone, to the map.
	 * The map will automatically create the renderer if the RTO is unknown.
	 * @param zoneId Id of the zone to associate with the RTO
	 * @param primitive The primitive to add to the map view
	 * @return True if the RTO was successfully added to the renderer, false otherwise
	 */
	public boolean addRTOInZone(int zoneId, IRTO primitive)
	{
		boolean result = false;
		if(primitive != null)
		{
			primitive.setRenderMode(map3D ? ERenderMode.RENDER_MODE_3D : ERenderMode.RENDER_MODE_2D);
			primitive.setResources(this.getResources());


			IRenderer renderer = null;
			// rendererLock is released before createRenderer runs. createRenderer goes through
			// addRenderer, which takes rendererLock again, and a Semaphore is not reentrant, so
			// holding it across that call would block this thread forever.
			try
			{
				this.rendererLock.acquire();
				renderer = this.findRenderer(primitive.getClass());
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				this.rendererLock.release();
			}
			if(renderer == null)
			{
				renderer = this.createRenderer(primitive.getClass(), priorityCounter++, null);
			}
			// Null when another thread added a renderer of this class meanwhile: that one is used.
			if(renderer == null)
			{
				renderer = this.findRenderer(primitive.getClass());
			}

			// -1 means the RTO is not linked to any zone.
			if(zoneId != -1)
			{
				result = renderer.addRTOInZone(zoneId, primitive);
			}
			else
			{
				result = renderer.addRTO(primitive);
			}
		}

		return result;
	}

	public boolean addRTOInZone(int zoneId, IRTO primitive, PointF offset)
	{
		boolean result = false;
		if(primitive != null)
		{
			primitive.setRenderMode(map3D ? ERenderMode.RENDER_MODE_3D : ERenderMode.RENDER_MODE_2D);
			primitive.setResources(this.getResources());


			IRenderer renderer = null;
			try
			{
				this.rendererLock.acquire();
				renderer = this.findRenderer(primitive.getClass());
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				this.rendererLock.release();
			}
			if(renderer == null)
			{
				renderer = this.createRenderer(primitive.getClass(), priorityCounter++, null);
			}
			// Null when another thread added a renderer of this class meanwhile: that one is used.
			if(renderer == null)
			{
				renderer = this.findRenderer(primitive.getClass());
			}

			// The offset is applied only to zone-linked RTOs and is ignored for -1.
			if(zoneId != -1)
			{
				primitive.setZoneOffset(offset);
				result = renderer.addRTOInZone(zoneId, primitive);
			}
			else
			{
				result = renderer.addRTO(primitive);
			}
		}

		return result;
	}

	/**
	 * Remove a RTO, previously linked to a graphic zone, from the map.
	 * @param zoneId Id of the zone the RTO is linked to
	 * @param primitive The primitive to remove from the map
	 */
	public void removeRTOFromZone(int zoneId, IRTO primitive)
	{
		if(primitive != null)
		{
			try
			{
				this.rendererLock.acquire();
				for(IRenderer renderer : this.renderers)
				{
					// compare RTOs class: ignore inheriting classes
					if(renderer.getRTOClass() == primitive.getClass())
					{
						if(zoneId != -1)
						{
							renderer.removeRTOFromZone(zoneId, primitive);							
						}
						else
						{
							renderer.removeRTO(primitive);							
						}
						// match found => stop
						break;
					}
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				this.rendererLock.release();
			}
		}
	}
	/**
	 * Remove all previously associated RTOs from a zone
	 * @param zoneId The zone to clear
	 */
	public void clearZone(int zoneId)
	{
		try
		{
			this.rendererLock.acquire();
			for(IRenderer r : this.renderers)
			{
				r.clearZone(zoneId);
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.rendererLock.release();
		}
	}

	public List<GfxZone> getVisibleZones()
	{
		List<GfxZone> zones = new ArrayList<GfxZone>();
		synchronized(this.mapRenderer.getTiles())
		{
			for(MapTile mt : this.mapRenderer.getTiles())
			{
				// Waits up to 20 x 10 ms = 200 ms per tile for it to load, while holding the tiles
				// lock. Interrupts are swallowed, and a tile still unloaded after that contributes
				// whatever zones it already has.
				for(int i= 0; !mt.isLoaded() && i < 20; i++)
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
					}
				}
				if(mt.getZones() != null)
				{
					zones.addAll(mt.getZones());
				}
			}
		}
		return zones;
	}




	// ================== MAP MANAGEMENT ==================
	public float getZoomLevel()
	{
		return this.mapDataManager.getZoomController().getZoom();
	}


	public void zoom(float zoom, boolean smooth)
	{
		this.mapDataManager.setZoom(zoom, smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}
	public void zoom(float zoom, boolean smooth, int duration)
	{
		// A negative duration is clamped to 0. The overloads without a duration use
		// DEFAULT_ANIMATION_DURATION.
		if(duration < 0)
		{
			duration = 0;
		}
		this.mapDataManager.setZoom(zoom, smooth, duration);
	}

	public void zoomToSpan(RectF span, boolean smooth)
	{
		this.mapDataManager.zoomToRect(span, smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}
	public void zoomToSpan(RectF span, boolean smooth, int duration)
	{
		if(duration < 0)
		{
			duration = 0;
		}
		this.mapDataManager.zoomToRect(span, smooth, duration);
	}

	public void zoomIn(boolean smooth)
	{
		this.mapDataManager.zoomIn(smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	public void zoomOut(boolean smooth)
	{
		this.mapDataManager.zoomOut(smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}


	public void centerMap(int zoneId, boolean smooth)
	{
		GfxZone zone = MapView.getGfxZone(zoneId);
		if(zone != null && zone.getPosition() != null)
		{
			this.centerMap(zone.getPosition(), smooth);
		}
	}
	public void centerMap(int zoneId, boolean smooth, int duration)
	{
		GfxZone zone = MapView.getGfxZone(zoneId);
		if(zone != null && zone.getPosition() != null)
		{
			this.centerMap(zone.getPosition(), smooth, duration);
		}
	}

	public void centerMap(Position pos, boolean smooth)
	{
		if(pos != null)
		{
			// Records whether this move targets another map.
			this.mapSwitched = this.mapDataManager.getMapId() != pos.getMapID();
			// scale the position coordinate from world make back to display scale
			float displayScale = getMapData(pos.getMapID()) != null ? getMapData(pos.getMapID()).getScale() : this.mapDataManager.getMapScale();
			PointD absoluteCoordinates = CoordinateConverter.scaleDown(pos.getX(), pos.getY(), displayScale);
			this.mapDataManager.changeMapAndCenter(pos.getMapID(), absoluteCoordinates, smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);		
		}
	}
	public void centerMap(Position pos, boolean smooth, int duration)
	{
		if(pos != null)
		{
			this.mapSwitched = this.mapDataManager.getMapId() != pos.getMapID();
			// scale the position coordinate from world make back to display scale
			float displayScale = getMapData(pos.getMapID()) != null ? getMapData(pos.getMapID()).getScale() : this.mapDataManager.getMapScale();
			PointD absoluteCoordinates = CoordinateConverter.scaleDown(pos.getX(), pos.getY(), displayScale);
			this.mapDataManager.changeMapAndCenter(pos.getMapID(), absoluteCoordinates, smooth, duration);
		}
	}
	public void centerMap(Position pos, float zoomLevel, float rotationAngle, boolean smooth, int duration)
	{
		if(pos != null)
		{
			this.mapSwitched = this.mapDataManager.getMapId() != pos.getMapID();
			// scale the position coordinate from world make back to display scale
			float displayScale = getMapData(pos.getMapID()) != null ? getMapData(pos.getMapID()).getScale() : this.mapDataManager.getMapScale();
			PointD absoluteCoordinates = CoordinateConverter.scaleDown(pos.getX(), pos.getY(), displayScale);
			this.mapDataManager.changeMapCenterAndZoom(pos.getMapID(), absoluteCoordinates, zoomLevel, rotationAngle, smooth, duration);
		}
	}

	public void changeMap(int mapId, boolean keepCenterCoordinates, boolean keepZoomLevel, boolean keepRotationAngle)
	{
		// No-op when mapId is already the current map or is unknown to InitProvider.
		if(mapId != this.mapDataManager.getMapId())
		{
			MapData mapData = MapView.getMapData(mapId);
			if(mapData != null)
			{
				//Analytics
				AnalyticsGenericEvent evt = new AnalyticsGenericEvent("IS_MAP_CHANGE");
				// Logs the map being left (int1) and the map being entered (int2). getMapId still
				// returns the old map here.
				evt.setInt1(this.getMapId());
				evt.setInt2(mapId);
				AnalyticsManager.getInstance().addGenericEvent(evt);

				// Zoom is read before the switch so that, when it is kept, it can be clamped to
				// the new map's range.
				float zoom = this.mapDataManager.getZoom();
				PointD mapCenter = null;
				float rotAngle = 0;
				if(keepCenterCoordinates == true)
				{
					mapCenter = this.mapDataManager.getMapCenter();
				}
				// change the map
				this.mapDataManager.changeMapAndCenter(mapId, mapCenter, false, 0);
				
				if(keepZoomLevel == true)
				{
					// A zoom inside [zoomMin, zoomMax] of the new map is left untouched. Only an
					// out-of-range value is snapped to the nearest bound.
					if(zoom > mapData.getZoomMax())
					{
						zoom = mapData.getZoomMax();
						this.mapDataManager.setZoom(zoom, false, -1);
					}
					else if(zoom < mapData.getZoomMin())
					{
						zoom = mapData.getZoomMin();
						this.mapDataManager.setZoom(zoom, false, -1);
					}
				}
				else
				{
					if(mapData.isFitToScreenActivated())
					{
						mapDataManager.fitMapToScreen();
					}
					else
					{
						this.mapDataManager.setZoom(mapData.getDefaultZoomLevel(), false, -1);	
					}
				}
				if(keepRotationAngle == true)
				{
					// Read after the switch. Without keepRotationAngle, rotation is reset to 0.
					rotAngle = this.mapDataManager.getRotation();
				}
				// set the new rotation
				this.mapDataManager.setRotation(rotAngle, false, 0);

				this.mapSwitched = true;
			}
		}
	}

	public float getRotationAngle()
	{
		return mapDataManager.getRotation();
	}
	public void rotateAngle(float rotationAngle, boolean smooth)
	{
		mapDataManager.setRotation(rotationAngle, smooth, AnimationConstant.DEFAULT_ANIMATION_DURATION);	}
	public void rotateAngle(float rotationAngle, boolean smooth, int duration)
	{
		mapDataManager.setRotation(rotationAngle, smooth, duration);
	}

	public Position getScreenCenter()
	{
		PointD mapCenter = this.mapDataManager.getMapCenter();
		
		float displayScale = this.mapDataManager.getMapScale();
		
		// Inverse of centerMap: display coordinates are scaled back up to world units, so the
		// returned Position matches what centerMap accepts.
		PointD absMapCenter = CoordinateConverter.scaleUp(mapCenter.x, mapCenter.y, displayScale);
		return new Position(mapDataManager.getMapId(), absMapCenter);
	}


	public int getMapId()
	{
		return this.mapDataManager.getMapId();
	}

	/**
	 * Returns null for an unknown zone id. Callers check for that before using the zone.
	 */
	public static GfxZone getGfxZone(int zoneId)
	{
		return (GfxZone)InitProvider.getInstance().getZone(zoneId);
	}
	public static MapData getMapData(int mapId)
	{
		return (MapData)InitProvider.getInstance().getMap(mapId);
	}




	// ================== LISTENER COMMUNICATION ==================
	public void notifyMapViewReady(int mapId, String mapName)
	{
		// initialize the renderers and apply the current map settings
		this.initMapRenderer();
		this.initZoneRenderer();

		this.applyCurrentMap();

		this.mapViewReady  = true;

		// Rendering starts here whether or not the surface has been sized yet.
		this.startRendering();

		try
		{
			this.listenerLock.acquire();

			if(this.listenerRef != null)
			{
				IMapListener listener = this.listenerRef.get();
				if(listener != null)
				{
					// This callback runs on the calling thread, unlike the other notifications,
					// and only after rendering has been started.
					listener.onMapViewReady(mapId, mapName);
				}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.listenerLock.release();			
		}
	}

	public void notifyMapInitFailed(String error)
	{
		try
		{
			this.listenerLock.acquire();
			
			if(this.listenerRef != null)
			{
				IMapListener listener = this.listenerRef.get();
				if(listener != null)
				{
					listener.onMapInitFailed(error);
				}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.listenerLock.release();			
		}
	}

	public void notifyMapChanged(final int mapId, final String mapName)
	{
		// The map settings are applied on the calling thread before the notification thread is
		// started.
		this.applyCurrentMap();

		// From here on, listener callbacks run on a newly started thread, not on the caller's or
		// the UI thread, so two events fired close together may reach the listener in either
		// order. listenerLock is held during the callback, so a callback that calls setListener or
		// removeListener blocks its own thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					MapView.this.listenerLock.acquire();
					if(MapView.this.listenerRef != null)
					{
						IMapListener listener = MapView.this.listenerRef.get();
						if(listener != null)
						{
							Log.d("RALNONO_MAP_API", "notifying map changed");
							listener.onMapChanged(mapId, mapName);
						}
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}

	public void notifyMapMoved()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listenerLock.acquire();
					if(listenerRef != null)
					{
						IMapListener listener = listenerRef.get();
						if(listener != null)
						{
							Log.d("RALNONO_MAP_API", "notifying map moved");
							listener.onMapMoved();
						}
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}

	public void notifyMapClicked()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listenerLock.acquire();
					if(listenerRef != null)
					{
						IMapListener listener = listenerRef.get();
						if(listener != null)
						{
							listener.onMapClicked();
						}
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}

	public void notifyZoneClicked(final int zoneId, final EZoneAction action, final String data)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listenerLock.acquire();
					if(listenerRef != null)
					{
						IMapListener listener = listenerRef.get();
						if(listener != null)
						{
							listener.onZoneClicked(zoneId, action, data);
						}
					}
					// Analytics
					AnalyticsGenericEvent evt = new AnalyticsGenericEvent("IS_ZON_CLICK");
					evt.setInt1(zoneId);
					AnalyticsManager.getInstance().addGenericEvent(evt);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}

	public void notifyZoomEnd(final int zoomLevel)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listenerLock.acquire();
					if(listenerRef != null)
					{
						IMapListener listener = listenerRef.get();
						if(listener != null)
						{
							Log.d("RALNONO_MAP_API", "notifying map zoom end");
							listener.onZoomEnd(zoomLevel);
						}
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}

	public void notifyMapReleased()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					listenerLock.acquire();
					if(listenerRef != null)
					{
						IMapListener listener = listenerRef.get();
						if(listener != null)
						{
							Log.d("RALNONO_MAP_API", "notifying map released");
							listener.onMapReleased();
						}
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listenerLock.release();
				}
			}
		}).start();
	}


	public int getScreenOrientation()
	{
		Display display = null;
		int rotation = 0;
		try
		{
			// With a non-Activity context, no display is found and the orientation is reported as
			// 0.
			display = ((Activity)context).getWindowManager().getDefaultDisplay();
		}
		catch(Exception e)
		{
			//not an activity
		}
		if(display != null)
		{
			rotation = display.getRotation();
		}
		// convert the display rotation constant to degrees
		switch (rotation)
		{
		// Maps the Surface rotation constants to degrees: ROTATION_90 gives 90, and so on.
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		}
		return rotation;
	}

}
