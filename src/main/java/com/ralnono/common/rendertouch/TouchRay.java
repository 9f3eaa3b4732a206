/*
 * Holds the origin and direction of one ray as jPCT vectors; Touch keeps these in the order they
 * are added.
 */
package com.ralnono.common.rendertouch;

import com.threed.jpct.SimpleVector;

/**
 * A ray cast into the 3D scene from a touched screen point.
 */
public class TouchRay {
	private SimpleVector origin;
	private SimpleVector direction;

	public TouchRay(SimpleVector origin, SimpleVector direction) {
		this.origin = origin;
		this.direction = direction;
	}

	public SimpleVector getOrigin() {
		return origin;
	}

	public SimpleVector getDirection() {
		return direction;
	}
}
