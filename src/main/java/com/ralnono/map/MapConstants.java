package com.ralnono.map;

import android.graphics.Color;

/**
 * Most fields are mutable statics acting as process-wide settings. The view constructors read the
 * virtual zooms when they run.
 */
public class MapConstants {

    /**
	 * Zoom at start of MapView
	 */
    public static int MAP_2D_VIRTUAL_ZOOM = 2;
	
    /**
     * Zoom at start of MapView3D
     */
    public static int MAP_3D_VIRTUAL_ZOOM = 0;
        
    /**
     * Indicate if a spinner dialog should be triggered when a map is loading
     */
    public static boolean SHOW_PROGRESS_ON_MAP_LOAD = false;

    /**
     * Enable map rotation
     */
    public static boolean ENABLE_ROTATION = true;
    
    /**
     * Enable map scale
     */
    public static boolean ENABLE_SCALE = true;
    
    
	//General default
	public static final int DEFAULT_MAP_BACKGROUND_COLOR = Color.WHITE; 
	public static final int DEFAULT_MAP_ZONE_COLOR = Color.WHITE;
    public static Integer DEFAULT_ZONE_SELECTED_COLOR = Color.RED; //Color change applied to a zone when action is attached to it
    
    
	//JPCT engine constants
    public static int JPCT_BOX_SIZE = 1024;
    public static int JPCT_FAR_PLANE = 4000;
    public static int JPCT_MAX_PARENT = 4; // Maximum number of nested 3D objects
    public static boolean JPCT_UNLOAD_IMMEDIATELY = true; // do unload textures from loader immediately
    
    public static float JPCT_TRANSPARENCY_OFFSET = 0f;
    public static float JPCT_TRANSPARENCY_MULTIPLY = 1f;

    // TILES
    /** Width of tiles, in pixels (must be symmetric) */
    public static final int TILE_WIDTH = 256;

    /** Number of tiles cached */
    public static int TILE_CACHE_SIZE = 160;

	/** Minimal offset to move the map if the current move is ignored */
	public static int MAP_MIN_MOVE_OFFSET = 1;

	// ****** JPCT 3D camera distance ******
	/** speed factor */
    public static final float CAMERA_ZOOM_STEP = 50f;
    /**
     * CAMERA_MIN_DISTANCE is divided by map scale before it is added to the camera distance; for
     * example, 2 with scale 0.5 adds 4.
     */
    public static final float CAMERA_MIN_DISTANCE = 2f;
    public static final float CAMERA_Z_OFFSET = 2f;	
    
    // ****** JPCT 3D camera angle and FOV ******
    public static final float CAMERA_DEFAULT_ANGLE = -45;	
    /**
     * The angle is in degrees. FOV runs from CAMERA_MIN_FOV at zoom 0 to CAMERA_MAX_FOV at max
     * zoom.
     */
    public static final float CAMERA_MIN_FOV = 1.25f;	
    public static final float CAMERA_MAX_FOV = 10f;

    /**
     * Compared with MapData extra1 to switch the 3D camera to immersive mode.
     */
    public static final String IMMERSION_FIELD = "immersion";

	// *** PLACEHOLDERS ***
	private static final String PLACEHOLDER_MAP = "${map}";
    private static final String PLACEHOLDER_ZOOM = "${zoom}";
    private static final String PLACEHOLDER_X = "${x}";
	private static final String PLACEHOLDER_Y = "${y}";

	// *** WEB SERVICES ***
    public static final String INIT_MAPS_SERVICE = "/rest/api/${siteId}/${appVers}/mapsinfos/${lang}?IdsM=${mapId}";
    	
	// *** FILE NAMES ***
	// 2D assets
	public static final String ZONES_FILE_NAME = "zones.bin";
    /**
     * Only ${map} appears in this template; getTilesDirPath fills it.
     */
    private static final String TILES_DIR_TEMPLATE = "low/${map}/";
	/**
	 * The name and resource templates are identical, so both getters return the same string. For
	 * example, x 3, y 4, zoom 2 and map 7 give map7_2_3_4.3cm.
	 */
	private static final String IMAGE_TILE_NAME_TEMPLATE = "map"+PLACEHOLDER_MAP+"_"+PLACEHOLDER_ZOOM+"_"+PLACEHOLDER_X+"_"+PLACEHOLDER_Y+".3cm";
	private static final String IMAGE_TILE_RESOURCE_TEMPLATE = "map"+PLACEHOLDER_MAP+"_"+PLACEHOLDER_ZOOM+"_"+PLACEHOLDER_X+"_"+PLACEHOLDER_Y+".3cm";
	private static final String IMAGE_TILE_PATH_TEMPLATE = TILES_DIR_TEMPLATE + IMAGE_TILE_NAME_TEMPLATE;

    
    // ********** API for paths computation ********** 
    
    public static String getTilesDirPath(int mapId) {
    	return TILES_DIR_TEMPLATE.replace(PLACEHOLDER_MAP, Integer.toString(mapId));
    }

	public static String getImageTileName(int x, int y, int zoom, int map) {
		return IMAGE_TILE_NAME_TEMPLATE
				.replace(PLACEHOLDER_X,Integer.toString(x))
                .replace(PLACEHOLDER_Y, Integer.toString(y))
                .replace(PLACEHOLDER_ZOOM, Integer.toString(zoom))
				.replace(PLACEHOLDER_MAP, Integer.toString(map));
	}

	/**
	 * The path is the directory plus the name, e.g. low/7/map7_2_3_4.3cm. String.replace fills
	 * every ${map}, so both parts get the map id.
	 */
	public static String getImageTilePath(int x, int y, int zoom, int map) {
		return IMAGE_TILE_PATH_TEMPLATE
				.replace(PLACEHOLDER_X,Integer.toString(x))
                .replace(PLACEHOLDER_Y, Integer.toString(y))
                .replace(PLACEHOLDER_ZOOM, Integer.toString(zoom))
				.replace(PLACEHOLDER_MAP, Integer.toString(map));
	}

    public static String getImageTileResource(int x, int y, int zoom, int map) {
        return IMAGE_TILE_RESOURCE_TEMPLATE
                .replace(PLACEHOLDER_X,Integer.toString(x))
                .replace(PLACEHOLDER_Y, Integer.toString(y))
                .replace(PLACEHOLDER_ZOOM, Integer.toString(zoom))
                .replace(PLACEHOLDER_MAP, Integer.toString(map));
    }
}
