/*
 * A read-only view of a map zone: its ids, the map and position it sits at, its zoom range, its
 * polygon and whether it is visible.
 */
package com.ralnono.common;

import android.graphics.PointF;

import com.ralnono.common.utils.geom.Position;

import java.util.List;

/**
 * A zone of a map: an identified polygon at a position.
 */
public interface IZone {
	public int getID();

	public String getGuid();

	public int getMapID();

	public Position getPosition();

	public int getZoomMin();

	public int getZoomMax();

	public List<PointF> getPolygon();

	public boolean isVisible();
}
