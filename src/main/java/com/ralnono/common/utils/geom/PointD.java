/*
 * A mutable point with double coordinates. set and offset change it in place, while the copy
 * constructor makes a separate point.
 */
package com.ralnono.common.utils.geom;

/**
 * A point with double coordinates.
 */
public class PointD {
	public double x;
	public double y;

	public PointD() {
	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public PointD(PointD p) {
		this(p.x, p.y);
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void set(PointD p) {
		set(p.x, p.y);
	}

	public void offset(double dx, double dy) {
		x += dx;
		y += dy;
	}

	@Override
	public String toString() {
		return "PointD(" + x + ", " + y + ")";
	}
}
