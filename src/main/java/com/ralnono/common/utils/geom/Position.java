/*
 * A map id plus coordinates. Each constructor copies the coordinates into a new PointD, but
 * getCoord returns that inner point, so changes made through it move the position.
 */
package com.ralnono.common.utils.geom;

/**
 * A point on a given map, in the map's own units.
 */
public class Position {
	private int mapId;
	private PointD coord;

	public Position(int mapId, double x, double y) {
		this.mapId = mapId;
		this.coord = new PointD(x, y);
	}

	public Position(int mapId, PointD coord) {
		this(mapId, coord.x, coord.y);
	}

	public Position(Position position) {
		this(position.mapId, position.coord);
	}

	public int getMapID() {
		return mapId;
	}

	public double getX() {
		return coord.x;
	}

	public double getY() {
		return coord.y;
	}

	public PointD getCoord() {
		return coord;
	}
}
