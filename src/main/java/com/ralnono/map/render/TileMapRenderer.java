package com.ralnono.map.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.AnimationConstant;
import com.ralnono.map.MapConstants;
import com.ralnono.map.MapDataManager;
import com.ralnono.map.MapView;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.gesture.RotationGestureHandler;
import com.ralnono.map.tile.MapTile;
import com.ralnono.map.tile.TileLayer;
import com.ralnono.map.tile.TileRepository;
import com.ralnono.map.tile.ZoomLevelIndex;
import com.ralnono.map.utils.CoordinateConverter;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Object3D;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * A renderer that draws {@link IRTO}s that implement {@link MapTile} objects (supposed to be the map tiles)
 */
public class TileMapRenderer implements IRenderer
{
    public static final String TAG = "RALNONO_MAP_API_TILE_MAP_RENDERER";
    
    WeakReference<MapView> mapViewRef;
    private int priority = 0;
    private TileRepository tileRepository;
    private TileLayer tileLayer;
    private TileLayer layer3D;
    private TileLayer backgroundLayer;
    private IMapData currentMap;
    private int currentMapId = -1;
    private boolean backgroundEnabled = true;
    private boolean displayEnabled = true;

    private boolean touchEnabled = true;
    private MapDataManager mapDataManager;
    private boolean updateNeeded = true;
    private double lastScale = 1.0f;
    private Point lastDrawPoint = null;
    private float lastRotation = 0.0f;
    private FrameBuffer frameBuffer;
    private World world;
    private Semaphore drawSemaphore = new Semaphore(1);

    /* STATE */
    //gestures detectors
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotationGestureHandler rotationDetector;
    private boolean scaleInProgress;
    private boolean rotationInProgress;
    private boolean touchDown;
    private boolean singleTapConfirmed;
    private boolean doubleTapped;
    private boolean pendingFlag;
    private boolean moved;

    //points surveillance
    private Point startPoint = new Point();
    private Point lastPoint = new Point();
    private Point currentPoint = new Point();
    private boolean animateOnRelease = false;

    private List<MapTile> tiles = new ArrayList<MapTile>();
    private ERenderMode renderMode;
    private Object3D tileObject3DSecond;
    private Object3D tileObject3DThird;
    private Object3D tileObject3D;
    public static final String TILE_MAP_TEXTURE = "tile_map";

    /**
     * Creates a TilerMapRenderer which renders objects in {@link MapTile} format
     *
     * @param tileRepository the tiled map loader
     */
    public TileMapRenderer(TileRepository tileRepository, MapView mapView)
    {
        super();
        this.tileRepository = tileRepository;
        // Only a weak reference to the view is held. mapView must be non-null here, since its data
        // manager is read immediately.
        this.mapViewRef = new WeakReference<MapView>(mapView);
        this.mapDataManager = mapView.getMapDataManager();
        initGestureDetectors();

    }

    @Override
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    public void setDisplayOrientation(int rotation)
    {
        //Map rotation
    }

    @Override
    public void setCurrentMap(IMapData mapData)
    {
        // check if layer should be updated
        currentMap = mapData;
        // A null map gets id -1, the initial value, so passing null before any map was set
        // triggers no rebuild.
        int mapId = mapData != null ? mapData.getId() : -1;
        if (mapId != currentMapId)
        {
            // Switching maps drops the cached background and 3D layers so they are fetched again
            // for the new map; tileLayer is kept and passed back to getTileLayer on the next draw.
            // The 3D layer's tiles take their planes out of the world first.
            currentMapId = mapId;
            backgroundLayer = null;
            free3DLayer();
            layer3D = null;
            updateNeeded = true;

        }
        // In 3D mode the texture of this name is removed whenever a rebuild is pending. The
        // tiles' own textures, named after each tile, go with their planes in free3DLayer.
        if (updateNeeded && mapViewRef.get().isMap3D() )
        {
            //Remove drawable for texture
            if(TextureManager.getInstance().containsTexture(TILE_MAP_TEXTURE))
            {
                TextureManager.getInstance().removeTexture(TILE_MAP_TEXTURE);
            }
        }
    }

    @Override
    public Class<? extends IRTO> getRTOClass()
    {
        return MapTile.class;
    }

    @Override
    public void clear()
    {
        // Forces the next draw to fetch layers again instead of reusing the previous ones.
        tileLayer = null;
        backgroundLayer = null;
        updateNeeded = true;
    }

    public Semaphore getDrawSemaphore()
    {
        return drawSemaphore;
    }

    public void setBackgroundEnabled(boolean enabled)
    {
        this.backgroundEnabled = enabled;
    }

    public List<MapTile> getTiles()
    {
        return tiles;
    }

    public void setFrameBuffer(FrameBuffer buffer)
    {
        this.frameBuffer = buffer;

    }



    @Override
    public void clearZone(int zoneId)
    {
        Log.d("map" , "CLEAR ZONE : THIS SHOULD NEVER BE CALLED");
        //Do nothing : tile layers are handled globally and not zone by zone !!
    }

    @Override
    public boolean addRTO(IRTO obj)
    {
        Log.d("map" , "ADD TILE THIS SHOULD NEVER BE CALLED");
        //Do nothing : tile layers are handled globally and not rto by rto !!
        return false;
    }

    @Override
    public void removeRTO(IRTO obj)
    {
        //Do nothing : tile layers are handled globally and not rto by rto !!
    }

    @Override
    public boolean addRTOInZone(int zoneId, IRTO obj)
    {
        Log.d("map" , "ADD OBJECT IN ZONE THIS SHOULD NEVER BE CALLED");
        //Do nothing : tile layers are handled globally and not rto by rto !!

        return false;
    }

    @Override
    public void removeRTOFromZone(int zoneId, IRTO obj)
    {
        //Do nothing : tile layers are handled globally and not rto by rto !!
    }

    @Override
    public void setDisplayEnabled(boolean renderingEnabled)
    {
        this.displayEnabled = renderingEnabled;
    }

    public boolean isDisplayEnabled()
    {
        return displayEnabled;
    }

    @Override
    public void setRenderMode(ERenderMode mode)
    {
        renderMode = mode;
    }

    public ERenderMode getRenderMode()
    {
        return renderMode;
    }


    /**
     * Determine a tile layer to display and draw it
     *
     * @param canvas   the canvas
     * @param scale    the scale used to zoom the view
     * @param move     the point to move to
     * @param rotation the rotation angle to apply
     */
    @Override
    public void draw(Canvas canvas, double scale, Point move, float rotation)
    {
        // protect the rendering with a semaphore
        boolean releaseSemaphore = drawSemaphore.tryAcquire();
        // tryAcquire never blocks: if another draw still holds the permit, this frame is skipped
        // entirely rather than queued, and nothing is released.
        if (releaseSemaphore)
        {

            // compute the current zoom level
            float currentLevel = mapDataManager.getZoom();

            PointD screenCenter = mapDataManager.getMapCenter();
            // Layers are recomputed only when offset, scale or rotation changed or a rebuild was
            // requested; otherwise the cached layers are just redrawn. lastDrawPoint starts null,
            // so the first call always recomputes.
            if (!move.equals(lastDrawPoint) || scale != lastScale || rotation != lastRotation || updateNeeded)
            {
                // invalidate
                updateNeeded = false;
                lastScale = scale;
                lastDrawPoint = new Point(move);
                lastRotation = rotation;
                // compute visible map rect
                Rect mapRect = CoordinateConverter.toScreenRect(screenCenter, currentLevel);


                // rotate out of rect
                if (rotation != 0f)
                {
                    // The four corners of the visible rect are rotated about the map center and
                    // replaced by their axis-aligned bounding box, so tiles cover the whole
                    // rotated view. A 100x100 rect at 45 degrees grows to about 141x141.
                    PointD rotCenter = CoordinateConverter.rescalePoint(screenCenter, 0, currentLevel);
                    Matrix mat = new Matrix();
                    mat.setRotate(rotation, (float) rotCenter.x, (float) rotCenter.y);


                    float[] tabValues = new float[8];
                    tabValues[0] = mapRect.left;
                    tabValues[1] = mapRect.top;
                    tabValues[2] = mapRect.right;
                    tabValues[3] = mapRect.top;
                    tabValues[4] = mapRect.right;
                    tabValues[5] = mapRect.bottom;
                    tabValues[6] = mapRect.left;
                    tabValues[7] = mapRect.bottom;
                    mat.mapPoints(tabValues);

                    float xMin = Math.min (Math.min(tabValues[0],tabValues[2]), Math.min(tabValues[4],tabValues[6]));
                    float xMax = Math.max (Math.max(tabValues[0],tabValues[2]), Math.max(tabValues[4],tabValues[6]));
                    float yMin = Math.min (Math.min(tabValues[1],tabValues[3]), Math.min(tabValues[5],tabValues[7]));
                    float yMax = Math.max (Math.max(tabValues[1],tabValues[3]), Math.max(tabValues[5],tabValues[7]));

                    mapRect.set(Math.round(xMin), Math.round(yMin), Math.round(xMax), Math.round(yMax));

                }

                // get the current map data
                MapData map = mapDataManager.getMapData();

                // Create and/or update the background layer with the minimum zoom level
                if( backgroundEnabled )
                {
                    // The background always uses the map's minimum zoom, so a coarse layer covers
                    // the view under the detail layer; the previous layer is handed back to
                    // getTileLayer.
                    ZoomLevelIndex backgroundZoomLevel = map.getZoomLevel(map.getZoomMin());
                    Rect backgroundRect = CoordinateConverter.copyOrRescaleRect(mapRect, currentLevel, backgroundZoomLevel.getZoomLevel());

                    // Get layer corresponding to the minZoom level
                    backgroundLayer = tileRepository.getTileLayer(map, backgroundZoomLevel.getZoomLevel(), backgroundRect, true, backgroundLayer);
                }
                if (backgroundLayer != null)
                {
                    Log.d(TAG, "Niveau de zoom utilisé pour le background = " + backgroundLayer.getZoomLevel());
                }



                // Retrieve the max zoom level
                int maxZoomConfig = mapDataManager.getMaxZoom() - mapDataManager.getZoomOffset();
                // Above the configured maximum (max zoom minus offset) no finer tiles are
                // requested; max-level tiles are fetched for the rescaled rect and stretched by
                // drawTile.
                if (currentLevel > maxZoomConfig)
                {
                    Rect displayRect = CoordinateConverter.copyOrRescaleRect(mapRect, currentLevel, maxZoomConfig);

                    // Get layer corresponding to the max offset level
                    tileLayer = tileRepository.getTileLayer(map, maxZoomConfig, displayRect, true, tileLayer);
                }
                else
                {
                    Rect displayRect;
                    // A fractional zoom uses tiles of the truncated level, so 4.5 loads level 4
                    // tiles, which drawTile enlarges by 2^0.5.
                    displayRect = CoordinateConverter.copyOrRescaleRect(mapRect, currentLevel, (int) currentLevel);
                    // Get layer corresponding to the current level
                    tileLayer = tileRepository.getTileLayer(map, (int) currentLevel, displayRect, true, tileLayer);
                }

                // add the tiles to the rto ones
                synchronized (tiles)
                {
                    // tiles is exposed through getTiles, so it is rebuilt under its own lock. It
                    // mirrors only the detail layer, never the background.
                    tiles.clear();

                    if (tileLayer != null)
                    {
                        for (MapTile tile : tileLayer.getTiles())
                        {
                            tiles.add(tile);
                        }
                    }

                }

            }

            // Notify the map manager of pending events
            mapDataManager.notifyPendingEvents();

            // toujours faire le layer de base et le layer visible
            if (backgroundEnabled && backgroundLayer != null)
            {
                // draw the layer of minZoom
                drawLayer(backgroundLayer, canvas, currentLevel, screenCenter);
            }
            if (tileLayer != null)
            {
                // draw the layer
                drawLayer(tileLayer, canvas, currentLevel, screenCenter);
            }

            if (releaseSemaphore)
            {
                drawSemaphore.release();
            }

        }

    }

    private void drawLayer(TileLayer layer, Canvas canvas, float currentLevel, PointD origin)
    {
        // draw each tile
        for (MapTile tile : layer.getTiles())
        {
            if (tile.hasBitmap())
            {
                drawTile(canvas, tile, currentLevel, origin, tile.getBitmap());
            }
        }
    }


    private void drawTile(Canvas canvas, MapTile tile, float currentLevel, PointD origin, Bitmap bitmap)
    {

        // compute the bounds of the tile
        float ratio = (float) Math.pow(2, currentLevel - tile.getZoomLevel());
        // A tile drawn at another zoom level is scaled by 2^(currentLevel - tileLevel), so a level
        // 3 tile viewed at 4.5 is about 724 px wide instead of 256. wratio scales the tile origin
        // by 256 / 2^level, so origin (2, 1) at level 2 gives (128, 64).
        float levelScale = (float) Math.pow(2, tile.getZoomLevel());
        float width = ratio * MapConstants.TILE_WIDTH;
        float height = ratio * MapConstants.TILE_WIDTH;
        float wratio = MapConstants.TILE_WIDTH / levelScale;
        float hratio = MapConstants.TILE_WIDTH / levelScale;
        // get the bounds of the tile
        Point mainPoint = CoordinateConverter.mapToScreenPoint(tile.getOrigin().x * wratio, tile.getOrigin().y * hratio, origin, currentLevel);
        Point oppoPoint = new Point();
        oppoPoint.x = (int) (mainPoint.x + width);
        oppoPoint.y = (int) (mainPoint.y + height);
        // The int cast truncates; when that drops a fraction, the far edge is pushed out one pixel
        // so adjacent tiles overlap instead of leaving a seam. With x 10 and width 724.08 the edge
        // becomes 735, not 734.
        oppoPoint.x = oppoPoint.x - (mainPoint.x + width) < 0 ? oppoPoint.x + 1 : oppoPoint.x;
        oppoPoint.y = oppoPoint.y - (mainPoint.y + height) < 0 ? oppoPoint.y + 1 : oppoPoint.y;
        tile.setBounds(new Rect(mainPoint.x, mainPoint.y, oppoPoint.x, oppoPoint.y));
        // draw it
        tile.draw(canvas, 0, null, 0);

    }

    @Override
    public void draw3D(World world, double scale, float rotation)
    {
        // A new world, built when the surface changes size or comes back after a pause, takes
        // the 3D layer afresh: a pause recycled the tiles' bitmaps.
        if (this.world != world)
        {
            this.world = world;
            free3DLayer();
            layer3D = null;
        }
        updateNeeded = false;
        //Manage layer 3D
        if (layer3D == null)
        {
            // compute visible map rect
            PointD screenCenter = mapDataManager.getMapCenter();
            // The 3D layer is built once, at zoom level 0, and kept until setCurrentMap switches
            // maps or the world changes; later scale or rotation changes do not rebuild it.
            final Rect mapRect = CoordinateConverter.toScreenRect(screenCenter, 0);
            layer3D = tileRepository.getTileLayer(mapDataManager.getMapData(), 0, mapRect, true, layer3D);
        }

        if (layer3D != null && layer3D.getTiles() != null)
        {

            for (int i = 0; i < layer3D.getTiles().size(); i++)
            {
                layer3D.getTiles().get(i).draw3D(world, currentMap, scale, rotation);
            }

        }

        mapDataManager.notifyPendingEvents();


    }

    private void free3DLayer()
    {
        if (layer3D != null)
        {
            for (MapTile tile : layer3D.getTiles())
            {
                tile.freeResources();
            }
        }
    }




    private void initGestureDetectors()
    {

        // Detectors are created on the UI thread, as GestureDetector needs a Looper there; the
        // touch callbacks use them and rely on this having already run.
        this.mapViewRef.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //Init gesture detectors (Tap, move, double Taps & co)
                gestureDetector = new GestureDetectorCompat(TileMapRenderer.this.mapViewRef.get().getContext(),
                                                            gestureListener);

                //Init gesture detectors (Scale and zoom in)
                scaleDetector = new ScaleGestureDetector(TileMapRenderer.this.mapViewRef.get().getContext(),
                                                         scaleListener);
                rotationDetector = new RotationGestureHandler(rotationListener);
            }
        });

    }

    @Override
    public void setRTOListener(IRTOListener RTOListener)
    {
        //Do nothing
    }

    /**
     * get the displayed tile under the given point
     *
     * @param x the x coordinate of the point
     * @param y the y coordinate of the point
     * @return the tile under the point
     */
    public MapTile getTileAt(int x, int y)
    {
        if (tileLayer != null)
        {
            // check if the overrides are visible
            boolean overrideVisible = tileLayer.getZoomLevel() <= mapDataManager.getMaxZoom() - mapDataManager.getZoomOffset();
            // Past the configured maximum the detail layer holds stretched tiles, so hit tests use
            // the background layer instead. Bounds come from the last drawTile call, so results
            // follow the last drawn frame.
            TileLayer currentlayer = overrideVisible ? tileLayer : backgroundLayer;
            List<MapTile> currentTiles = currentlayer.getTiles();
            // browse the tiles
            if (currentTiles != null)
            {
                for (MapTile currentTile : currentTiles)
                {
                    // check bounds
                    Rect bounds = currentTile.getBounds();
                    if (bounds != null && bounds.contains(x, y))
                    {
                        // return this one
                        return currentTile;
                    }
                }

            }
        }
        // Null when no detail layer exists yet or no tile bounds contain the point.
        return null;
    }

    @Override
    public void setTouchEnabled(boolean enable)
    {
        this.touchEnabled = enable;
    }

    public boolean isTouchEnabled()
    {
        return touchEnabled;
    }

    @Override
    public boolean onTouchDown(Touch touch)
    {
        touchDown = true;
        gestureDetector.onTouchEvent(touch.getEvent());
        scaleDetector.onTouchEvent(touch.getEvent());
        rotationDetector.onTouchEvent(touch.getEvent());

        // All three points start at the down position, so the first move measures from it.
        startPoint.set(touch.getPosition(0).x, touch.getPosition(0).y);
        lastPoint.set(touch.getPosition(0).x, touch.getPosition(0).y);
        currentPoint.set(touch.getPosition(0).x, touch.getPosition(0).y);

        return false;
    }

    @Override
    public boolean onTouchPointerDown(Touch touch)
    {
        rotationDetector.onTouchEvent(touch.getEvent());
        scaleDetector.onTouchEvent(touch.getEvent());
        return false;
    }

    @Override
    public boolean onTouchMove(Touch touch)
    {
        //if no touch down has been caught
        if (!touchDown)
        {
            // A move without a prior down, such as after a double tap cleared touchDown, is
            // treated as a new down so the tracked points are reset.
            onTouchDown(touch);
        }

        gestureDetector.onTouchEvent(touch.getEvent());
        scaleDetector.onTouchEvent(touch.getEvent());
        rotationDetector.onTouchEvent(touch.getEvent());

        lastPoint.set(currentPoint.x, currentPoint.y);
        currentPoint.set(touch.getPosition(0).x, touch.getPosition(0).y);

        if (!scaleInProgress && !rotationInProgress)
        {
            if (!touch.isMultiTouch())
            {
                Point translate = new Point();
                if (renderMode == ERenderMode.RENDER_MODE_3D)
                {
                    // The map is dragged opposite to the finger: the delta is last minus current.
                    translate = new Point(lastPoint.x - currentPoint.x, lastPoint.y - currentPoint.y);
                }
                else
                {
                    translate = new Point(lastPoint.x - currentPoint.x, lastPoint.y - currentPoint.y);
                }

                // Deltas are per event and lastPoint always advances, so movements under
                // MAP_MIN_MOVE_OFFSET are dropped, not accumulated.
                if ((int) Math.sqrt((currentPoint.x-lastPoint.x)*(currentPoint.x-lastPoint.x) + (currentPoint.y-lastPoint.y)*(currentPoint.y-lastPoint.y)) > MapConstants.MAP_MIN_MOVE_OFFSET)
                {
                    moved = true;
                    mapDataManager.dragMap(translate);
                }

            }
        }
        return false;
    }

    @Override
    public boolean onTouchPointerUp(Touch touch)
    {
        rotationDetector.onTouchEvent(touch.getEvent());
        scaleDetector.onTouchEvent(touch.getEvent());

        return false;
    }

    @Override
    public boolean onTouchUp(Touch touch)
    {
        return handleTouchUp(touch, false);
    }

    boolean handleTouchUp(Touch touch, boolean cancel)
    {
        gestureDetector.onTouchEvent(touch.getEvent());
        scaleDetector.onTouchEvent(touch.getEvent());
        rotationDetector.onTouchEvent(touch.getEvent());
        // Cleared before a fling starts, since the animator stops while a touch is down.
        touchDown = false;

        // A fling animation starts only after a single-finger drag whose last step exceeded the
        // move threshold, and never after a scale, rotation or double tap.
        if (!scaleInProgress && !rotationInProgress && !doubleTapped && !touch.isMultiTouch())
        {
            if (animateOnRelease && moved && mapViewRef.get() != null && Math.sqrt(Math.pow(currentPoint.x - lastPoint.x, 2) + Math.pow(currentPoint.y - lastPoint.y, 2)) > MapConstants.MAP_MIN_MOVE_OFFSET)
            {
                // Animates over the slide duration using the last two touch points, at the view's
                // current rotation.
                mapDataManager.startAnimation(AnimationConstant.DEFAULT_SLIDE_ANIMATION_DURATION, null, lastPoint, currentPoint, -1, mapViewRef.get().getRotationAngle());

            }
        }

        // Gesture state is reset on every release, whichever branch ran.
        moved = false;
        rotationInProgress = false;
        doubleTapped = false;
        scaleInProgress = false;
        return false;
    }

    public void setAnimateOnRelease(boolean animateOnRelease)
    {
        this.animateOnRelease = animateOnRelease;
    }

    public boolean isTouchDown()
    {
        return touchDown;
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // When ENABLE_SCALE is false, returning false makes ScaleGestureDetector ignore the
            // rest of this gesture.
            scaleInProgress = MapConstants.ENABLE_SCALE;
            return MapConstants.ENABLE_SCALE;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (scaleInProgress)
            {
                // compute point to center to
                PointF pFocus = new PointF(detector.getFocusX(), detector.getFocusY());
                if (mapViewRef.get().getMapDataManager() != null)
                {
                    // notify the map view
                    mapViewRef.get().onZoom((int) (detector.getPreviousSpan() ), (int) (detector.getCurrentSpan() ), pFocus);
                }
                return true;
            }
            return false;
        }
    };


    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            singleTapConfirmed = true;
            mapDataManager.notifyMapClicked();
            return false;
        }



        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            // Flags the gesture so the coming release starts no fling; clearing touchDown makes
            // the next move act as a fresh down.
            doubleTapped = true;
            touchDown = false;
            if (mapViewRef.get() != null)
            {
                mapViewRef.get().zoomIn(true);
            }

            return false;
        }


    };


    private final RotationGestureHandler.RotationListener rotationListener = new RotationGestureHandler.RotationListener() {


        @Override
        public boolean onRotateBegin() 
        {
        	// Same gating as scaling: rotation is tracked only when ENABLE_ROTATION is set.
        	rotationInProgress = MapConstants.ENABLE_ROTATION;
            return MapConstants.ENABLE_ROTATION;
        }
        
        @Override
        public boolean onRotate(RotationGestureHandler detector) {

                // compute new rotation angle
                float newRotation = mapViewRef.get().getRotationAngle() + detector.getAngleDelta();
                // notify the map view
                mapViewRef.get().rotateAngle(newRotation,false);
                return true;
        }
    };



}
