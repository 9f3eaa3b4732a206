/*
 * Turns the integer action codes stored with zones into constants by a linear search over
 * values().
 */
package com.ralnono.map.render;

/**
 * Action run when a zone is clicked, as coded in the zones file.
 */
public enum EZoneAction {
	UNKNOWN(0),
	DISPLAY_CHILD_MAP(1),
	DISPLAY_PARENT_MAP(2),
	ZOOM_IN(3),
	ZOOM_OUT(4);

	private final int value;

	EZoneAction(int value) {
		this.value = value;
	}

	/**
	 * Any code that names no action gives UNKNOWN.
	 */
	public static EZoneAction getFromValue(int value) {
		for (EZoneAction action : values()) {
			if (action.value == value) {
				return action;
			}
		}
		// Example: 1 gives DISPLAY_CHILD_MAP, while 7 gives UNKNOWN, just as 0 does.
		return UNKNOWN;
	}
}
