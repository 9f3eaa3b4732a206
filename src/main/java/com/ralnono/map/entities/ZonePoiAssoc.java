package com.ralnono.map.entities;

import android.graphics.PointF;

import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;

/**
 * This class describes an association between a zone and a point of interest 
 *
 */
public class ZonePoiAssoc 
{
	/**
	 * ID of the zone
	 */
	private int zoneId;
	
	/**
	 * Name of the association
	 */
	private String assocName;
	
	/**
	 * ID of the associated POI
	 */
	private int poiId;
	
	/**
	 * External ID of the associated POI
	 */
	private String poiExtId;
	
	/**
	 * Position of the association
	 */
	private Position zonePosition;
	
	/**
	 * Indicate the offset between the center of the zone and the position of the association 
	 */
	private PointF offset;
	
	/**
	 * Extra parameters
	 */
	private String extra1;
	/**
	 * The extra fields stay null until setExtras is called.
	 */
	private String extra2;
	private String extra3;
	private Float fExtra1;

	/**
	 * Constructor
	 * @param pZoneId ID of the zone
	 * @param pAssocName Name of the association
	 * @param pPoiId ID of the associated POI
	 * @param pPoiExtId Unique ID of the external associated POI
	 * @param pMapId ID of the map of the association
	 * @param pPosition Position of the association
	 * @param pOffset Offset between the zone center and the association position
	 */
	public ZonePoiAssoc(int pZoneId, String pAssocName, int pPoiId, String pPoiExtId, int pMapId, PointD pPosition, PointF pOffset) 
	{
		this.zoneId = pZoneId;
		this.assocName = pAssocName;
		this.poiId = pPoiId;
		this.poiExtId = pPoiExtId;
		// The map ID is stored only inside this Position, and getMapID reads it back from there.
		this.zonePosition = new Position(pMapId, pPosition);
		this.offset = pOffset;
		this.extra1 = null;
		this.extra2 = null;
		this.extra3 = null;
		this.fExtra1 = null;
	}
	
	/**
	 * Returns ID of the zone  
	 * @return the ID of the zone 
	 */
	public int getZoneID() 
	{
		return this.zoneId;
	}

	/**
	 * Returns Name of the association
	 * @return The association name
	 */
	public String getAssocName() 
	{
		return this.assocName;
	}
	
	/**
	 * Returns ID of the associated POI
	 * @return The ID of the associated POI
	 */
	public int getPoiID() 
	{
		return this.poiId;
	}
	
	/**
	 * Returns if the association is linked to an external POI
	 * @return The external association status
	 */
	public boolean mIsExtAssoc() 
	{
		// -1 is the only POI ID for which this returns false. Every other value, including 0,
		// gives true.
		return this.poiId != -1;
	}

	/**
	 * Returns Unique ID of the external associated POI
	 * @return The external ID of the associated POI
	 */
	public String getPoiExtID() 
	{
		return this.poiExtId;
	}

	/**
	 * Returns ID of the map where the association is located
	 * @return The ID of the associated map
	 */
	public int getMapID() 
	{
		// This relies on zonePosition, which the constructor always sets.
		return this.zonePosition.getMapID();
	}

	/**
	 * Returns the position of the association
	 * @return The position of the association
	 */
	public Position getZonePosition() 
	{
		return this.zonePosition;
	}

	/**
	 * Returns Offset between the center of the zone and the position of the association
	 * @return The offset to the center of the zone
	 */
	public PointF getOffset() 
	{
		return this.offset;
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
}
