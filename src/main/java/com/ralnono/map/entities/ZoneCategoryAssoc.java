package com.ralnono.map.entities;

import android.graphics.PointF;

import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;

/**
 * This class describes an association between a zone and a category 
 *
 */
public class ZoneCategoryAssoc 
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
	 * ID of the associated category
	 */
	private int categoryId;

	/**
	 * Unique ID of the external associated category
	 */
	private String categoryExtId;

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
	 * @param pCategoryId ID of the associated category
	 * @param pCategoryExtId Unique ID of the external associated category
	 * @param pMapId ID of the map of the association
	 * @param pPosition Position of the association
	 * @param pOffset Offset between the zone center and the association position
	 */
	public ZoneCategoryAssoc(int pZoneId, String pAssocName, int pCategoryId, String pCategoryExtId, int pMapId, PointD pPosition, PointF pOffset) 
	{
		this.zoneId = pZoneId;
		this.assocName = pAssocName;
		this.categoryId = pCategoryId;
		this.categoryExtId = pCategoryExtId;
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
	 * @return the zone ID
	 */
	public int getZoneID() 
	{
		return this.zoneId;
	}

	/**
	 * Returns Name of the association
	 * @return the association Name
	 */
	public String getAssocName() 
	{
		return this.assocName;
	}

	/**
	 * Returns ID of the associated category
	 * @return the associated category ID
	 */
	public int getCategoryID() 
	{
		return this.categoryId;
	}

	/**
	 * Returns if the association is linked to an external Category
	 * @return Status of the external association
	 */
	public boolean mIsExtAssoc() 
	{
		// -1 is the only category ID for which this returns false. Every other value, including 0,
		// gives true.
		return this.categoryId != -1 ;
	}

	/**
	 * Returns Unique ID of the external associated category
	 * @return the associated category external ID
	 */
	public String getCategoryExtID() 
	{
		return this.categoryExtId;
	}

	/**
	 * Returns ID of the map where the association is located
	 * @return the associated map ID
	 */
	public int getMapID() 
	{
		// This relies on zonePosition, which the constructor always sets.
		return this.zonePosition.getMapID();
	}

	/**
	 * Returns position of the association
	 * @return the association Position
	 */
	public Position getZonePosition() 
	{
		return this.zonePosition;
	}

	/**
	 * Returns Offset between the center of the zone and the position of the association
	 * @return the offset to the center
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
