/*
 * Renders the map in 3D with the jPCT engine as a GL renderer. The constructor sets up OpenGL ES 2
 * with an anti-aliasing config chooser and the global jPCT settings, then registers the view as
 * its own renderer. Each onSurfaceChanged builds a new frame buffer and a new World holding a
 * light, a background box and a CameraController. Each onDrawFrame applies any pending map change,
 * moves the camera, then runs drawScene: the renderers fill the world under rendererLock, and jPCT
 * rasterizes and displays it. The first view to build a world is stored statically, and later
 * views copy its fields by reflection.
 */
package com.ralnono.map;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.utils.ColorUtils;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.TextureUtils;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.entities.MapData;
import com.ralnono.map.render.TileMapRenderer;
import com.ralnono.map.utils.CoordinateConverter;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.AAConfigChooser;
import com.threed.jpct.util.MemoryHelper;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * @opt attributes
 * @opt operations
 * @opt types
 * @stereotype widget 
 */
public class Map3DView extends MapView implements GLSurfaceView.Renderer {

	/**
	 * The name under which the background-colored box texture sits in the global TextureManager;
	 * setupBox and onDrawFrame each replace it.
	 */
	private static final String BOX_TEXTURE = "box";
	
	private static final String TAG = "RALNONO_MAP_3D";
	
	/**
	 * Set once by initWorld to the first instance that builds a world; no shown code clears it.
	 */
	private static Map3DView masterInstance = null;
	private Context context;
	
	// World stuff
	private World world = null; 
    private FrameBuffer frameBuffer = null; 
    
    private CameraController cameraController;
    /**
     * Set on each onSurfaceChanged and cleared only after a drawScene that took the lock. It makes
     * tile renderers receive the new frame buffer.
     */
    private boolean firstDraw = true;
    /**
     * Set by applyCurrentMap3D and consumed in onDrawFrame, so map changes are applied on the GL
     * thread inside a frame.
     */
    private boolean textureDirty = false;
    
    private Light light;
    
	// Scene stuff
    private int frameCount = 0;
   	/**
   	 * Starts at 0, so the first rendered frame already logs the FPS line.
   	 */
   	private long lastFpsTime;

    /**
     * boxObject is the large inverted box built in setupBox; its texture is swapped when the map
     * changes.
     */
    private Object3D centerSphere, boxObject;
   
    public Map3DView(Context context) {
        super(context);      
        initialize(context);
    }

    public Map3DView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initialize(context);
    }

    /**
     * GLSurfaceView requires the EGL version and config chooser to be set before setRenderer. jPCT
     * Config values are static, so they apply to every view in the process.
     */
    private void initialize(Context context) {
    	// Init globals.
        this.context = context;
        ZoomController.zoomOffset = MapConstants.MAP_3D_VIRTUAL_ZOOM;   
        
        /** Initialize opengl context and settings */
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new AAConfigChooser(this, true));
        
        // *** SETUP JPCT GRAPHIC ENGINE 
        Config.farPlane = MapConstants.JPCT_FAR_PLANE;
        Config.maxParentObjects = MapConstants.JPCT_MAX_PARENT;
        Config.unloadImmediately = MapConstants.JPCT_UNLOAD_IMMEDIATELY;
        
        // Copy the fields of the first created Map3DView instance.
        if(masterInstance != null){
            // Every declared field is copied, including world and cameraController, so this view
            // shares the master's objects until onSurfaceChanged replaces them. The frame buffer
            // is not shared: onSurfaceChanged disposes the one it finds.
            copyFields(masterInstance, this);
            frameBuffer = null;
        }

        // These static Texture defaults affect textures created from here on, including the box
        // texture.
        Texture.defaultToMipmapping(true);
        Texture.defaultTo4bpp(true);
        setRenderer(this);
    }
    
    /**
     * Only raises a flag; the camera's map parameters and the box color are refreshed on the next
     * frame that renders.
     */
    void applyCurrentMap3D() {
    	textureDirty = true;
    }

    public World getWorld() {
       	return world;
    }
    
	public FrameBuffer getFrameBuffer() {
		return frameBuffer;
	}	
	
	/**
	 * Throws NullPointerException before the first onSurfaceChanged, because world is null until
	 * then.
	 */
	public Camera getCamera() {
		return world.getCamera();
	}

	/**
	 * Returns -1 before the first world is built; after that it returns the controller's getZoom,
	 * which always gives 0.
	 */
	public int getCameraZoom() {
		if(cameraController != null) {
			return (int) cameraController.getZoom();
		}
		return -1; 
	}
	
	@Override
	public void changeMap(int mapId, boolean keepCenterCoordinates, boolean keepZoomLevel, boolean keepRotationAngle) {
		super.changeMap(mapId, keepCenterCoordinates, keepZoomLevel, keepRotationAngle);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");
    }
    
    /**
     * Runs on the GL thread at creation and on every resize. The old buffer is disposed and
     * everything is rebuilt at the new size. The new CameraController starts with immersive false
     * and zOffset 0 until textureDirty triggers readMapData.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	Log.d(TAG, "onSurfaceChanged");
    	if (frameBuffer != null) {
            frameBuffer.dispose();
        } 	
        setViewSize(w, h);
    	frameBuffer = new FrameBuffer(w, h);
    	firstDraw = true;
    	initWorld();
    }
        
    /**
     * Flushes the global TextureManager, which also drops textures other views registered, and
     * resets MapView state before passing the event on to the superclass.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d(TAG, "surfaceDestroyed");
		TextureManager.getInstance().flush();
		reset();
		super.surfaceDestroyed(holder);
    }

    /**
     * Called on the GL thread once per frame. When rendering is off, nothing is cleared or drawn.
     */
    public void onDrawFrame(GL10 gl) {
        if (isRendering()) {
            // Clears the frame buffer with the background color.
            frameBuffer.clear(ColorUtils.toRGBColor(backgroundColor));
            
            // Pending map change: the camera reloads the immersion flag and z offset, then the box
            // texture is rebuilt from the current background color. The old texture is removed
            // first so the name can be registered again.
            if(textureDirty) {
            	cameraController.readMapData();
    			
    			Log.d(TAG, "Setting box background color");
    			if (TextureManager.getInstance().containsTexture(BOX_TEXTURE)) {
    				TextureManager.getInstance().removeTexture(BOX_TEXTURE);
    			}
    			Texture boxTexture = TextureUtils.createColorTexture(backgroundColor);
    			boxTexture.compress();
    			TextureManager.getInstance().addTexture(BOX_TEXTURE, boxTexture);
    			boxObject.setTexture(BOX_TEXTURE);
    			
    			textureDirty = false;
            }
    		cameraController.update();
    		drawScene(gl);
            
            // Counts frames and, once at least 1000 ms have passed, logs the count and texture
            // memory, then starts a new window.
            frameCount++;
            if (System.currentTimeMillis() - lastFpsTime >= 1000) {
        		Log.d(TAG, "FPS = "+frameCount);
        		Log.d(TAG, "Memory usage :" + TextureManager.getInstance().getMemoryUsage());
                frameCount = 0;
                lastFpsTime = System.currentTimeMillis();
            }
        }
    }

	/**
	 * Uses the same non-blocking rendererLock pattern as the 2D view, and a busy lock skips the
	 * whole frame, display included. Because firstDraw is cleared only on the locked path, handing
	 * the frame buffer to tile renderers is retried on the next frame. Each renderer's draw3D adds
	 * or updates objects in world. renderScene and draw then rasterize them, and display presents
	 * the result.
	 */
	private void drawScene(GL10 gl) {
		boolean locked = false;
		try {
			locked = rendererLock.tryAcquire();
			if(locked) {
				final float zoom = mapDataManager.getZoomController().getZoom();
				mapDataManager.lastScale = CoordinateConverter.getZoomScale(zoom, mapDataManager.getMapScale());
	
		        for(IRenderer renderer : renderers) {
		        	// The frame buffer is handed to tile renderers on the first frame after each
		        	// onSurfaceChanged.
		        	if(firstDraw && (renderer instanceof TileMapRenderer)) {
		        		((TileMapRenderer)renderer).setFrameBuffer(frameBuffer);
		        	}
				    renderer.setCurrentMap(mapDataManager.getMapData());
					renderer.draw3D(world, mapDataManager.lastScale, mapDataManager.rotation);
		        }
		        world.renderScene(frameBuffer);
		        world.draw(frameBuffer);
		
		        // When a marker sphere exists, it is kept at the camera's target point.
		        if(centerSphere != null) {
		        	centerSphere.setOrigin(cameraController.center);
		        }
		
				frameBuffer.display();
		        
		        firstDraw = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(locked) {
				rendererLock.release();
			}
		}
	}
	    
   /**
     * Copy all declared fields of one instance to another
     * @param from Instance of Map3DView
     * @param to Instance of Map3DView
     */
    private void copyFields(Object from, Object to) {
        try {
           	Log.d(TAG, "Copying data from master Activity!");
            Field[] fields = from.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                f.set(to, f.get(from));
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }
    
    public void onRenderIdle() {
	}
    
    /**
     * The light and box are added before compileAllObjects so that both are compiled.
     * MemoryHelper.compact asks jPCT to free memory before that step. The controller wraps the new
     * world's camera and applies the default tilt.
     */
    private void initWorld() {
    	world = new World();
        
        setupLight();
        setupBox();
        cameraController = new CameraController(world.getCamera());
        
        MemoryHelper.compact();

        world.compileAllObjects();

        if (masterInstance == null) {
        	Log.d(TAG, "Saving Map3DView!");
            masterInstance = this;
        }
    }
    

	/**
	 * A white light of intensity 250 at (128, 128, -128), over the same (128, 128) point the box
	 * and the initial camera center use; ambient 150 lights the faces it does not reach.
	 */
	private void setupLight() {
		Log.d(TAG, "Setting world light");
		light = new Light(world);
		light.setIntensity(250, 250, 250);
		
		SimpleVector position = new SimpleVector();
		position.x += 128;
		position.y += 128;
		position.z -= 128;
		light.setPosition(position);
		
		world.setAmbientLight(150, 150, 150);
	}
	
    /**
     * The box is centered at (128, 128, 0) and turned 90° about X and 45° about Z. invert flips
     * its polygons so its inside faces show, giving a background-colored enclosure.
     */
    private void setupBox() {
        // TEXTURE
    	Texture boxTexture = TextureUtils.createColorTexture(backgroundColor);
		boxTexture.compress();
		// A resize or a second view finds the name already registered, as onDrawFrame does.
		if (TextureManager.getInstance().containsTexture(BOX_TEXTURE)) {
			TextureManager.getInstance().removeTexture(BOX_TEXTURE);
		}
        TextureManager.getInstance().addTexture(BOX_TEXTURE, boxTexture);

        // BOX
        boxObject = Primitives.getBox(MapConstants.JPCT_BOX_SIZE, 1f);
        boxObject.translate(128f, 128f, 0);
        
        boxObject.rotateX((float) Math.toRadians(90));
        boxObject.rotateZ((float) Math.toRadians(45));
 
        boxObject.setTexture(BOX_TEXTURE);
        boxObject.invert();
        boxObject.build();
        world.addObject(boxObject);
    }
    
    private void setupCenterSphere() {
    	// TEXTURE
        Texture centerTexture = new Texture(1, 1, RGBColor.BLUE);
        TextureManager.getInstance().addTexture("screenCenterText", centerTexture);

        // SPHERE
    	centerSphere = Primitives.getSphere(10f);
    	centerSphere.setTexture("screenCenterText");
    	centerSphere.setOrigin(cameraController.center);
    	
    	world.addObject(centerSphere);
    }
    
    /**
     * Turns the map's center, zoom, max zoom, scale and rotation into a jPCT camera pose on every
     * frame. lastZoom, center and lastRotation let work happen only when those values change.
     * cameraPosition, cameraDirection and cameraUp mirror the camera so rotateAround can turn them
     * about the vertical axis through center.
     */
    private class CameraController {

		private static final String TAG = "CameraController";
		
    	private Camera camera;
        
        /**
         * Set by readMapData; turns on zoom-dependent tilt and exponential distance falloff.
         */
        private boolean immersive = false;

	    private SimpleVector cameraPosition;
	    private SimpleVector cameraDirection;
	    private SimpleVector cameraUp;

	    private float lastRotation;
   	 	/**
   	 	 * Extra tilt applied on top of the default tilt from initCamera; later changes rotate only
   	 	 * by the difference.
   	 	 */
   	 	private float currentAngle = 0.0f;
   	 	/**
   	 	 * Lowers the camera's z in offsetPosition; stays 0 until readMapData runs.
   	 	 */
   	 	private float zOffset;
   	 	/**
   	 	 * -1 makes sure the first update recomputes the position.
   	 	 */
   	 	private float lastZoom = -1;

   	 	public SimpleVector center = new SimpleVector();

    	public CameraController(Camera camera) { 
    		this.camera = camera; 
    		initCamera();
		}

		/**
		 * Tilts the camera by CAMERA_DEFAULT_ANGLE (-45) degrees and aims it at (128, 128, 0).
		 */
		private void initCamera() {
    		camera.rotateCameraX((float) Math.toRadians(MapConstants.CAMERA_DEFAULT_ANGLE));
    		center = new SimpleVector(128f,128f,0);
    		
    		cameraPosition = camera.getPosition();
    	    cameraDirection = camera.getDirection();
    	    cameraUp = camera.getUpVector();
		}
		
		public float getZoom() {
			return 0;
		}

		/**
		 * getExtra1 must not be null, since equals is called on it. zOffset is fExtra1 divided by
		 * the map scale when fExtra1 is positive, and 2 otherwise. Example: fExtra1 10 with scale
		 * 5 gives 2; fExtra1 null or 0 also gives 2.
		 */
		public void readMapData() {
			MapData data = mapDataManager.getMapData();
	    	immersive = data.getExtra1().equals(MapConstants.IMMERSION_FIELD);
	    	zOffset = (data.getFExtra1() != null && data.getFExtra1() > 0) ? data.getFExtra1()/data.getScale(): MapConstants.CAMERA_Z_OFFSET;
		}

		public void update() {
			updateCameraPosition();
			updateRotation();
		}

		/**
		 * The distance is (maxZoom + 1 - zoom) * 50 * mapScale, times e^-zoom when immersive, plus
		 * 2 / mapScale. Example: maxZoom 4, zoom 2, scale 1 gives 150 + 2 = 152, or about 20.3 + 2
		 * = 22.3 when immersive. A maxZoom of 0 makes zoom / maxZoom a float division by zero
		 * (Infinity or NaN), not an exception.
		 */
		private void updateCameraPosition() {
			PointD mapCenter = mapDataManager.getMapCenter();
        	float zoom = mapDataManager.getZoom();
        	float maxZoom = mapDataManager.getMaxZoom();
        	float mapScale = mapDataManager.getMapScale();
        	
        	SimpleVector newCenter = new SimpleVector(mapCenter.x, mapCenter.y, 0);
        	
        	// Update position if zoom or center has changed (otherwise use cached values)
        	if((zoom != lastZoom || center.x != newCenter.x || center.y != newCenter.y)) {
        		float distance = (maxZoom + 1 - zoom) * MapConstants.CAMERA_ZOOM_STEP * mapScale;

    	    	if (immersive) {
    	    		distance *= (1.0/Math.exp(zoom));
    	    	} 
    	    	
    	    	distance += MapConstants.CAMERA_MIN_DISTANCE / mapScale;
    	    	
    	        center = new SimpleVector(mapCenter.x, mapCenter.y, 0);
    	        float angleX = computeAngle(zoom, maxZoom);
    	
    	        // Rotates only by the change. Example: immersive with zoom 2 of 4 gives -22.5, so
    	        // a currentAngle of 0 turns the camera by -22.5 degrees.
    	        if(angleX != currentAngle) { 
    	        	camera.rotateCameraX((float) Math.toRadians(- currentAngle + angleX));
    	        }
    	        currentAngle = angleX;
    	        
    	        // Same example: FOV is 1.25 + 8.75 * 0.5 = 5.625.
    	        float fov = computeFov(zoom, maxZoom);
    	        camera.setFOV(fov);

    	        // A negative delta moves the camera back from the center, against its viewing
    	        // direction.
    	        cameraPosition = offsetPosition(center, camera.getDirection(), - distance);
    	        cameraDirection = camera.getDirection();
    	        cameraUp = camera.getUpVector();

    	        camera.setPosition(cameraPosition);
   	            Log.d(TAG, "Setting camera position: " + cameraPosition.toString());
        	}
        	lastZoom = zoom;
		}

		private float computeAngle(float zoom, float maxZoom) {
			return immersive ? MapConstants.CAMERA_DEFAULT_ANGLE * (zoom / maxZoom) : 0; // interpolate between 0 and CAMERA_DEFAULT_ANGLE
		}

		private float computeFov(float zoom, float maxZoom) {
			return MapConstants.CAMERA_MIN_FOV + (MapConstants.CAMERA_MAX_FOV - MapConstants.CAMERA_MIN_FOV) * (zoom / maxZoom); // interpolate between CAMERA_MIN_FOV and CAMERA_MAX_FOV
		}

		/**
		 * Rotates by lastRotation - rotation, against the map's change. Example: the map going
		 * from 0 to 30 turns the camera by -30 degrees about z through center.
		 */
		private void updateRotation() {
			final float rotation = Map3DView.this.getRotationAngle();

    	    // rotate according to map rotation variation
    	    if(rotation != lastRotation) {
    	        rotateAround(lastRotation - rotation);
    	        lastRotation = rotation;
    	    }
		}        
    	
    	/**
    	 * Rotate the camera matrix around its x-y axis
    	 * @param angleDeg angle in degrees
    	 */
    	private void rotateAround(float angleDeg) {
    		SimpleVector center = new SimpleVector(this.center);
    		
    	    // create a vector from camera position to center
    	    SimpleVector vector = new SimpleVector(cameraPosition.x - (center.x), cameraPosition.y - (center.y), 0);

    	    // rotate that vector
    	    vector.rotateZ((float)Math.toRadians(angleDeg));

    	    // create new position
    	    cameraPosition = new SimpleVector(vector.x + center.x, vector.y + center.y, cameraPosition.z);
    	
    	    // rotate both camera direction and up vectors  
    	    cameraDirection.rotateZ((float)Math.toRadians(angleDeg));
    	    cameraUp.rotateZ((float)Math.toRadians(angleDeg));
    	    
    	    // set camera new properties
    	    camera.setPosition(cameraPosition);
    	    camera.setOrientation(cameraDirection, cameraUp);
	    }
    	
    	/**
    	 * Computes position + direction * delta with z further lowered by zOffset. Example: (128,
    	 * 128, 0), direction (0, 0, 1), delta -152 and zOffset 2 give (128, 128, -154).
    	 */
    	private SimpleVector offsetPosition(SimpleVector position, SimpleVector direction, float delta) {
			// move the position using direction by delta
			float vx = position.x + direction.x * delta;
			float vy = position.y + direction.y * delta;
			float vz = position.z - this.zOffset + direction.z * delta;
			return new SimpleVector(vx, vy, vz);
    	}
    }
}
