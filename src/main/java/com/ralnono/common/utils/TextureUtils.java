/*
 * Builds an 8 by 8 jPCT texture filled with one colour; a null colour gives black through
 * ColorUtils.
 */
package com.ralnono.common.utils;

import com.threed.jpct.Texture;

/**
 * Textures made from a colour.
 */
public class TextureUtils {
	private static final int COLOR_TEXTURE_SIZE = 8;

	public static Texture createColorTexture(Integer color) {
		return new Texture(COLOR_TEXTURE_SIZE, COLOR_TEXTURE_SIZE, ColorUtils.toRGBColor(color));
	}
}
