/*
 * Converts Android ARGB ints to jPCT RGBColor by keeping only the red, green and blue parts.
 */
package com.ralnono.common.utils;

import android.graphics.Color;

import com.threed.jpct.RGBColor;

/**
 * Android colours to jPCT colours.
 */
public class ColorUtils {
	/**
	 * The alpha is dropped; a null colour is black.
	 */
	public static RGBColor toRGBColor(Integer color) {
		if (color == null) {
			return new RGBColor(0, 0, 0);
		}
		return new RGBColor(Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * @param color a colour written "#rrggbb"
	 */
	public static RGBColor parseRGBColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read. The alpha
		// of a "#aarrggbb" string is dropped as well.
		return toRGBColor(Color.parseColor(color));
	}
}
