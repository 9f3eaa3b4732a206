package com.ralnono.map;

import com.ralnono.common.utils.Log;

/**
 * Keeps a float zoom between minLevel and maxLevel. maxLevel stores the data maximum plus
 * zoomOffset, so zoom can exceed the deepest data level.
 */
class ZoomController
{

    public static final String TAG = "RALNONO_MAP_ZOOM_CONTROLLER";

    private int minLevel = 2;
    private int maxLevel = 2;
    private float zoom;
    private static final int zoomStep = 1;
    /**
     * Static and shared by every instance. All max values are stored with it added.
     */
    static int zoomOffset = 2;

    public ZoomController(int value, int min, int max)
    {
        this.zoom = value;
        this.minLevel = min;
        // For example, data max 18 is stored as 20.
        this.maxLevel = max + zoomOffset;
        
        Log.d(TAG, "The zoom created with value : " + zoom);
    }

    /**
     * get the relative zoom to 0 from current map database offset
     *
     * @return the zoom offset
     */
    public int getZoomOffset() {
        return zoomOffset;
    }

    /**
     * get the data's maximum zoom set in the map's database
     *
     * @return the maximum data zoom level
     */
    public int getMaxLevel() {
        // Removes the offset to give the data maximum back, e.g. 20 becomes 18.
        return maxLevel - zoomOffset;
    }

    public int getZoomStep()
    {
        return zoomStep;
    }

    /**
     * get the data's minimum zoom set in the map's database
     *
     * @return the minimum zoom level
     */
    public int getMinLevel()
    {
        return minLevel;
    }

    public int getMaxBoundary()
    {
        return maxLevel;
    }

    public float getZoom()
    {
        return zoom;
    }

    /**
     * Returns false when the value had to be clamped. A value equal to a bound is stored as is and
     * returns true.
     */
    public boolean setZoomClamped(float value)
    {
        if (value > maxLevel)
        {
            this.zoom = maxLevel;
            Log.d(TAG, "The zoom was set to : " + this.zoom);
            return false;
        }
        else if (value < minLevel)
        {
            this.zoom = minLevel;
            Log.d(TAG, "The zoom was set to : " + this.zoom);
            return false;
        }
        else
        {
            this.zoom = value;
            Log.d(TAG, "The zoom was set to : " + this.zoom);
            return true;
        }
    }

    public void setLevelBounds(int min, int max)
    {
        this.minLevel = min;
        this.maxLevel = max + zoomOffset;
        Log.d(TAG, "The level boundaries were set to : " + minLevel + " - " + maxLevel);
    }

    /**
     * increases or decreases the current zoom by the amount passed in
     *
     * @param value
     *            the amount to add to the zoom
     * @return true if it can zoom at the resulting amount
     */
    public boolean shiftZoom(float value)
    {
        // Strict bounds: the shift applies only if the result lies strictly between min and max.
        // For example, with max 20, zoom 19.5 plus 0.5 is rejected and the zoom stays unchanged,
        // not clamped.
        if (zoom < maxLevel - value && zoom > minLevel - value)
        {
            this.zoom += value;
            Log.d(TAG, "The zoom was set to : " + this.zoom);
            return true;
        }
        else
        {
            // The zoom can't be moved in the wanted direction
            return false;
        }
    }


}
