/*
 * Tells renderers and objects whether to draw on a 2D canvas or in a jPCT 3D world.
 */
package com.ralnono.common.rendertouch;

public enum ERenderMode {
	RENDER_MODE_2D,
	RENDER_MODE_3D
}
