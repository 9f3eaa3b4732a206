/*
 * Small geometry helpers: a square root that passes through to Math, and a ray-casting test for a
 * point inside a polygon.
 */
package com.ralnono.common.utils.geom;

import android.graphics.PointF;

import java.util.List;

public class GeomUtils {
	public static double sqrt(double value) {
		return Math.sqrt(value);
	}

	/**
	 * Even-odd rule: whether the point lies inside the polygon.
	 */
	public static boolean isInPolygon(List<PointF> polygon, PointF point) {
		boolean inside = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			PointF a = polygon.get(i);
			PointF b = polygon.get(j);
			// Counts how many edges a ray going right from the point crosses. The first test keeps
			// only edges that straddle the y of the point, so the division never meets b.y == a.y.
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}
}
