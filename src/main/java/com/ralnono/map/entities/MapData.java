package com.ralnono.map.entities;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralnono.common.IMapData;
import com.ralnono.common.utils.geom.GeoMatrix;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.tile.ZoomLevelIndex;

/**
 * Map metadata. zoomMin and zoomMax are derived from the keys of the zoom level array, and the
 * other optional attributes stay null or false until their setters are called.
 */
public class MapData implements IMapData
{

	/**
	 * Unique map identifier
	 */
	private int id;

	/**
	 * Complete name of the map
	 */
	private String name;

	/**
	 * Flag for debug maps
	 */
	private boolean debugMap;

	/**
	 * For sorting purpose
	 */
	private int sortIndex;

	/**
	 * Flag defining if the map is oriented (azimuth is set)
	 */
	private boolean oriented;

	/**
	 * Orientation of the map in degrees
	 */
	private float azimuth;

	/**
	 * Flag defining if the map is georeferenced  (transformation matrix is set)
	 */
	private boolean georeferenced;

	/**
	 * Transformation matrix to allow conversion from LatLon to MapPoint
	 */
	private GeoMatrix geoMatrix;

	/**
	 * Identifier of the type of the map
	 */
	private Integer typeId;

	/**
	 * Index of the floor
	 */
	private Integer floor;

	/**
	 * Label of the floor to display
	 */
	private String floorName;

	/**
	 * Extra parameters
	 */
	private String extra1;
	private String extra2;
	private String extra3;
	private Float fExtra1;

	/**
	 * Map scale, i.e. number of meters per pixel
	 */
	private float scale;

	/**
	 * Tiles indexed for each available zoom level
	 */
	private SparseArray<ZoomLevelIndex> zoomLevels;

	/**
	 * Minimum zoom level for this map index
	 */
	private int zoomMin;
	
	/**
	 * Maximum zoom level for this map index
	 */
	private int zoomMax;

	/**
	 * Flag indicating if background tiles are displayed for this map
	 */
	private boolean backgroundTileDisplayed;
	
	/**
	 * Flag indicating if a slide has to be display on this map
	 */
	private boolean slideActive;

	/**
	 * Color of the background of the map
	 */
	private Integer backgroundColor;

	/**
	 * A color that permits to fill the zones
	 */
	private Integer zoneColor;

	/**
	 * Default Zoom level
	 */
	private Integer defaultZoomLevel;
	
	/**
	 * Center position at map opening
	 */
	private PointD startCenterPosition;
	
	/**
	 * View mode at map opening
	 */
	private ViewMode startViewMode;
	
	/**
	 * Extra parameters only loaded for display
	 */
	private String dispExtra1;
	private String dispExtra2;
	private String dispExtra3;
	private Float dispFExtra1;

	/**
	 * Constructor
	 * @param pId The unique identifier of the map
	 * @param pName The map name
	 * @param pIsDebug Flag for debug map
	 * @param pSortIndex Index for sorting purpose
	 * @param pScale Scale for a meter/pixel
	 * @param pZoomLevels Index of the map tiles for each zoom levels
	 * @param pBackgroundTileDisplayed Flag for the display of tiles background
	 * @param pSlideActive Flag indicating if a slide has to be display on the map
	 */
	public MapData(int pId, String pName, boolean pIsDebug, int pSortIndex, float pScale, SparseArray<ZoomLevelIndex> pZoomLevels, boolean pBackgroundTileDisplayed, boolean pSlideActive) 
	{
		this.id = pId;
		this.name = pName;
		this.debugMap = pIsDebug;
		this.sortIndex = pSortIndex;
		// The orientation and georeferencing flags start false, so isOriented() and
		// isGeoreferenced() report false until setAzimuth or setGeoMatrix receives a non-null
		// value.
		this.oriented = false;
		this.azimuth = 0;
		this.georeferenced = false;
		this.geoMatrix = null;
		this.typeId = null;
		this.floor = null;
		this.floorName = null;
		this.extra1 = null;
		this.extra2 = null;
		this.extra3 = null;
		this.fExtra1 = null;
		this.scale = pScale;
		this.zoomLevels = pZoomLevels;
		this.slideActive = pSlideActive;
		this.backgroundTileDisplayed = pBackgroundTileDisplayed;

		// These are sentinels that any real key replaces. With a null or empty array they stay at
		// 3000 and -1, so zoomMin greater than zoomMax means no zoom levels were found.
		this.zoomMin = 3000;
		this.zoomMax = -1;

		// A null array is accepted here, but getZoomLevel, getMapCenter, getTileBounds and
		// getMapBounds dereference zoomLevels and throw NullPointerException until
		// isSetZoomLevels() returns true.
		if (pZoomLevels != null)
		{
			for (int i = 0; i < pZoomLevels.size(); i++)
			{
				// The keys are the zoom levels. For keys {14, 16, 18}, zoomMin becomes 14 and
				// zoomMax becomes 18.
				int zoomLevel = pZoomLevels.keyAt(i);

				if (this.zoomMin > zoomLevel)
				{
					this.zoomMin = zoomLevel;
				}

				if (this.zoomMax < zoomLevel)
				{
					this.zoomMax = zoomLevel;
				}
			}
		}

		this.defaultZoomLevel = null;
		this.startCenterPosition = null;
		// This default makes isFitToScreenActivated() true until setStartViewMode is called.
		this.startViewMode = ViewMode.FIT_TO_SCREEN;
		this.backgroundColor = null;
		this.zoneColor = null;
		this.dispExtra1 = null;
		this.dispExtra2 = null;
		this.dispExtra3 = null;
		this.dispFExtra1 = null;
	}

	/* (non-Javadoc)
	 * @see com.ralnono.common.IMapData#getId()
	 */
	@Override
	public int getId() 
	{
		return this.id;
	}

	/**
	 * Returns the complete name of the map
	 * @return the map name
	 */
	public String getName() 
	{
		return this.name;
	}

	/**
	 * Sets the complete name of the map
	 * @param pName the map name
	 */
	public void setName(String pName)
	{
		this.name = pName;
	}

	/**
	 * Returns if the map is a debug map
	 * @return the debug status of the map
	 */
	public boolean isDebugMap()
	{
		return this.debugMap;
	}

	/**
	 * Sets if the map is a debug map
	 * @param pIsDebug the debug status of the map
	 */
	public void setDebugMap(boolean pIsDebug)
	{
		this.debugMap = pIsDebug;
	}

	/**
	 * Returns the sorting index of the map
	 * @return the sorting index of the map
	 */
	public int getSortIndex() 
	{
		return this.sortIndex;
	}

	/**
	 * Sets the sorting index of the map
	 * @param pSortIndex the sorting index of the map
	 */
	public void setSortIndex(int pSortIndex)
	{
		this.sortIndex = pSortIndex;
	}

	/**
	 * Returns if the map is oriented (azimuth is set)
	 * @return the map is oriented
	 */
	public boolean isOriented() 
	{
		return this.oriented;
	}

	/**
	 * Returns the orientation of the map
	 * @return the orientation of the map (in degrees)
	 */
	public float getAzimuth() 
	{
		return this.azimuth;
	}

	/**
	 * Sets the orientation of the map
	 * @param pAzimuth the orientation of the map (in degrees)
	 */
	public void setAzimuth(Float pAzimuth)
	{
		// A null azimuth only clears the flag, and the previous azimuth value is kept. Read
		// getAzimuth() only when isOriented() is true.
		if (pAzimuth == null)
		{
			this.oriented = false;
		}
		else 
		{
			this.oriented = true;
			this.azimuth = pAzimuth;
		}
	}

	/**
	 * Returns if the map is georeferenced (transformation matrix is set)
	 * @return the map is georeferenced
	 */
	public boolean isGeoreferenced()
	{
		return this.georeferenced;
	}

	/**
	 * Returns the georeferenced matrix to convert geographic coordinates to map coordinates
	 * @return the georeferenced matrix 
	 */
	public GeoMatrix getGeoMatrix() 
	{
		return this.geoMatrix;
	}

	/**
	 * Sets the georeferenced matrix to convert geographic coordinates to map coordinates
	 */
	public void setGeoMatrix(double pH11,double pH12,double pH21,double pH22,double pOff1,double pOff2)
	{
		// The six coefficients are passed to GeoMatrix in the order received.
		this.setGeoMatrix(new GeoMatrix(pH11, pH12, pH21, pH22, pOff1, pOff2));
	}

	/**
	 * Sets the georeferenced matrix to convert geographic coordinates to map coordinates
	 */
	public void setGeoMatrix(GeoMatrix pGeoMatrix)
	{
		// georeferenced always mirrors whether the stored matrix is non-null.
		if (pGeoMatrix == null)
		{
			this.georeferenced = false;
		}
		else 
		{
			this.georeferenced = true;
		}
		this.geoMatrix = pGeoMatrix;
	}

	/**
	 * Returns the identifier of the type of the map
	 * @return The type identifier
	 */
	public Integer getTypeId() 
	{
		return this.typeId;
	}

	/**
	 * Sets the identifier of the type of the map
	 * @param pTypeId The type identifier
	 */
	public void setTypeId(Integer pTypeId)
	{
		this.typeId = pTypeId;
	}

	/**
	 * Returns the floor of the map
	 * @return The index of the floor
	 */
	public Integer getFloor()
	{
		return this.floor;
	}

	/**
	 * Sets the floor of the map
	 * @param pFloor The index of the floor
	 */
	public void setFloor(Integer pFloor) 
	{
		this.floor = pFloor;
	}

	/**
	 * Returns the name of the floor of the map
	 * @return The label of the floor
	 */
	public String getFloorName()
	{
		return this.floorName;
	}

	/**
	 * Sets the name of the floor of the map
	 * @param pFloorName The label of the floor
	 */
	public void setFloorName(String pFloorName)
	{
		this.floorName = pFloorName;
	}

	/**
	 * Returns the first extra parameter
	 * @return The first extra parameter
	 */
	public String getExtra1()
	{
		return this.extra1;
	}

	/**
	 * Returns the second extra parameter
	 * @return The second extra parameter
	 */
	public String getExtra2()
	{
		return this.extra2;
	}

	/**
	 * Returns the third extra parameter
	 * @return The third extra parameter
	 */
	public String getExtra3()
	{
		return this.extra3;
	}

	/**
	 * Returns the fourth extra parameter
	 * @return The fourth extra parameter
	 */
	public Float getFExtra1()
	{
		return this.fExtra1;
	}

	/**
	 * Set all extra parameters
	 * @param pExtra1 The first extra parameter
	 * @param pExtra2 The second extra parameter
	 * @param pExtra3 The third extra parameter
	 * @param pFExtra1 The fourth extra parameter
	 */
	public void setExtras(String pExtra1, String pExtra2, String pExtra3, Float pFExtra1)
	{
		// All four values are overwritten together, so a caller keeping one value must pass its
		// current value back.
		this.extra1 = pExtra1;
		this.extra2 = pExtra2;
		this.extra3 = pExtra3;
		this.fExtra1 = pFExtra1;
	}

	/**
	 * Returns the scale of the map in meters per pixel
	 * @return the scale of the map in meters per pixel
	 */
	public float getScale() 
	{
		return this.scale;
	}

	/**
	 * Sets the indexed map tiles for each available zoom level
	 * @param pZoomLevels The map tiles indexed for each zoom level
	 */
	public void setZoomLevels(SparseArray<ZoomLevelIndex> pZoomLevels)
	{
		// zoomMin and zoomMax are only widened here, never reset, so the range is the union with
		// earlier arrays. For an earlier range of 14..18 and new keys {16, 20}, the range becomes
		// 14..20. A null array leaves the range unchanged while zoomLevels becomes null.
		this.zoomLevels = pZoomLevels;
		
		if (pZoomLevels != null)
		{
			for (int i = 0; i < pZoomLevels.size(); i++)
			{
				int zoomLevel = pZoomLevels.keyAt(i);
	
				if (this.zoomMin > zoomLevel)
				{
					this.zoomMin = zoomLevel;
				}
	
				if (this.zoomMax < zoomLevel)
				{
					this.zoomMax = zoomLevel;
				}
			}
		}
	}
	
	/**
	 * Returns if the map has been set with zoom levels or not
	 * @return true if the map has been set with zoom levels
	 */
	public boolean isSetZoomLevels()
	{
		return (this.zoomLevels != null);
	}
	
	/**
	 * Returns the full SparseArray of define zoom levels for this map
	 * @return The indexed map tiles for each zoom level
	 */
	public SparseArray<ZoomLevelIndex> getZoomLevels()
	{
		return this.zoomLevels;
	}
	
	/**
	 * Returns the indexed map tiles for a particular zoom level
	 * @param pZoomLevel The requested zoom level
	 * @return The information on map tiles for the zoom level (null if not available)
	 */
	public ZoomLevelIndex getZoomLevel(int pZoomLevel)
	{
		// SparseArray.get returns null for a zoom level that is not in the array.
		return this.zoomLevels.get(pZoomLevel);
	}
	
	/**
	 * Returns the coordinates of the center of the map for a particular zoom level
	 * @param pZoomLevel The requested zoom level
	 * @return The coordinates of the center of the map (in base resolution coordinates)
	 */
	public PointD getMapCenter(int pZoomLevel)
	{
		PointD result;
		
		// The key is checked first so that a missing level yields null rather than calling
		// getCenter on a null entry.
		if (this.zoomLevels.indexOfKey(pZoomLevel) >= 0)
		{
			result = this.zoomLevels.get(pZoomLevel).getCenter();
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns the rectangle of number of tiles in x/y coordinates needed for the map for a particular zoom level
	 * @param pZoomLevel The requested zoom level
	 * @return The number of tiles in x and y (in tile coordinates)
	 */
	public Rect getTileBounds(int pZoomLevel)
	{
		Rect result;
		// The key is checked first so that a missing level yields null rather than dereferencing a
		// null entry.
		if (this.zoomLevels.indexOfKey(pZoomLevel) >= 0)
		{
			result = this.zoomLevels.get(pZoomLevel).getTileBounds();
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns the rectangle of the map size in x/y coordinates need for the map for a particular zoom level
	 * @param pZoomLevel The requested zoom level
	 * @return The size in pixel of the map
	 */
	public RectF getMapBounds(int pZoomLevel)
	{
		RectF result;
		
		// The key is checked first so that a missing level yields null rather than dereferencing a
		// null entry.
		if (this.zoomLevels.indexOfKey(pZoomLevel) >= 0)
		{
			result = this.zoomLevels.get(pZoomLevel).getPixelBounds();
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Get the minimum zoom level available for this map
	 * @return The minimum zoom level
	 */
	public int getZoomMin()
	{
		return this.zoomMin;
	}
	
	/**
	 * Get the maximum zoom level available for this map
	 * @return The maximum zoom level
	 */
	public int getZoomMax()
	{
		return this.zoomMax;
	}
	
	/**
	 * Returns if the slide feature is active for this map
	 * @return The slide activation for this map
	 */
	public boolean isSlideActive()
	{
		return this.slideActive;
	}

	/**
	 * Returns if the map background have to be displayed or not
	 * @return The background display status
	 */
	public boolean isBackgroundTileDisplayed()
	{
		return this.backgroundTileDisplayed;
	}

	/**
	 * Sets background color of the map
	 * @param pColor Color
	 */
	public void setBackgroundColor(Integer pColor)
	{
		this.backgroundColor = pColor;
	}
	
	/**
	 * Returns background color of the map
	 * @return Color
	 */
	public Integer getBackgroundColor()
	{
		return this.backgroundColor;
	}

	/**
	 * Sets the default color of the zones to be displayed
	 * @param pZoneColor The zone color
	 */
	public void setZoneColor(Integer pZoneColor)
	{
		this.zoneColor = pZoneColor;
	}

	/**
	 * Returns the default color of the zones to be displayed
	 * @return The zone color
	 */
	public Integer getZoneColor()
	{
		return this.zoneColor;
	}
	
	/**
	 * Set the default zoom level of the map
	 * @param pZoomLevel The default zoom level
	 */
	public void setDefaultZoomLevel(Integer pZoomLevel)
	{
		this.defaultZoomLevel = pZoomLevel;
	}

	/**
	 * Returns the default zoom level of the map
	 * @return The default zoom level
	 */
	public Integer getDefaultZoomLevel()
	{
		return this.defaultZoomLevel;
	}
	
	/**
	 * Sets the initial center for the map at the opening
	 * @param pCenter The center position
	 */
	public void setStartCenterPosition(PointD pCenter)
	{
		this.startCenterPosition = pCenter;
	}
	
	/**
	 * Sets the intial view mode for the map at the opening
	 * @param pViewMode The view mode at the opening
	 */
	public void setStartViewMode(ViewMode pViewMode)
	{
		this.startViewMode = pViewMode;
	}
	
	/**
	 * Returns the initial center position of the map
	 * @return The center position
	 */
	public PointD getStartCenterPosition()
	{
		return this.startCenterPosition;
	}
	
	/**
	 * Return the initial view mode of the map
	 * @return The view mode at the opening
	 */
	public ViewMode getStartViewMode()
	{
		return this.startViewMode;
	}
	
	/**
	 * Returns the first extra display parameter
	 * @return The first extra display parameter
	 */
	public String getDispExtra1()
	{
		return this.dispExtra1;
	}

	/**
	 * Returns the second extra display parameter
	 * @return The second extra display parameter
	 */
	public String getDispExtra2()
	{
		return this.dispExtra2;
	}

	/**
	 * Returns the third extra display parameter
	 * @return The third extra display parameter
	 */
	public String getDispExtra3()
	{
		return this.dispExtra3;
	}

	/**
	 * Returns the fourth extra display parameter
	 * @return The fourth extra display parameter
	 */
	public Float getDispFExtra1()
	{
		return this.dispFExtra1;
	}

	/**
	 * Set all extra display parameters
	 * @param pExtra1 The first extra display parameter
	 * @param pExtra2 The second extra display parameter
	 * @param pExtra3 The third extra display parameter
	 * @param pFExtra1 The fourth extra display parameter
	 */
	public void setDispExtras(String pExtra1, String pExtra2, String pExtra3, Float pFExtra1)
	{
		this.dispExtra1 = pExtra1;
		this.dispExtra2 = pExtra2;
		this.dispExtra3 = pExtra3;
		this.dispFExtra1 = pFExtra1;
	}

	
	@Override
	public String toString()
	{
		// The map name is returned as is, so this can return null when no name was given.
		return this.name;
	}
	
	/**
	 * Returns if the fit to screen option is activated for this map
	 * @return Indicates if the current map has to be fit to screen at the opening
	 */
	public boolean isFitToScreenActivated()
	{
		boolean result;
		
		// Only FIT_TO_SCREEN counts. UNKNOWN, POSITION and a null view mode all give false.
		if (this.startViewMode == ViewMode.FIT_TO_SCREEN)
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	@Override
	public float getMapScale()
	{
		// This is the IMapData accessor, and it returns the same value as getScale().
		return this.scale;
	}
}
