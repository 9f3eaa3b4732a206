/*
 * Lets a zone place the 3D model of an object by setting its origin.
 */
package com.ralnono.common.rendertouch;

import com.threed.jpct.SimpleVector;

/**
 * The 3D object of a rendered object, placed by its zone.
 */
public interface ISObject3D {
	public void setOrigin(SimpleVector origin);
}
