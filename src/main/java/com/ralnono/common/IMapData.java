/*
 * The id and scale of a map, as the renderers and the map loader need them.
 */
package com.ralnono.common;

/**
 * A map as the renderers and the load target see it.
 */
public interface IMapData {
	public int getId();

	public float getMapScale();
}
