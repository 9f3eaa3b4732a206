/*
 * Holds the six coefficients of a map's geographic transform and inverts it on demand.
 */
package com.ralnono.common.utils.geom;

/**
 * Affine transform from (longitude, latitude) to map point: x = h11.lon + h12.lat + off1 and
 * y = h21.lon + h22.lat + off2.
 */
public class GeoMatrix {
	private final double h11, h12, h21, h22, off1, off2;

	public GeoMatrix(double h11, double h12, double h21, double h22, double off1, double off2) {
		this.h11 = h11;
		this.h12 = h12;
		this.h21 = h21;
		this.h22 = h22;
		this.off1 = off1;
		this.off2 = off2;
	}

	/**
	 * The inverse transform.
	 * @return PointD(x = longitude, y = latitude)
	 */
	public PointD toLatLong(double x, double y) {
		double det = h11 * h22 - h12 * h21;
		double dx = x - off1;
		double dy = y - off2;
		// Removes the offset, then solves the 2x2 system by Cramer's rule. Example: h11 = 2, h22 =
		// 4, h12 = h21 = 0, off1 = 10, off2 = 20. The point (30, 60) gives det 8, longitude 4 * 20
		// / 8 = 10 and latitude 2 * 40 / 8 = 10.
		return new PointD((h22 * dx - h12 * dy) / det, (h11 * dy - h21 * dx) / det);
	}
}
