package com.dravodex.adianteapps.lib.core.helper;

import android.graphics.Color;

public class ColorHelper {

	/**
	 * Alpha of the color, from 0 (transparent) to 1 (opaque).
	 */
	public static float alpha(int color) {
		return Color.alpha(color) / 255f;
	}

	/**
	 * Picks objectIfColorIsLight when the perceived lightness of the color (ITU-R BT.601 weights)
	 * is over one half, else objectIfColorIsDark.
	 */
	public static Object contrastingObject(int color, Object objectIfColorIsLight, Object objectIfColorIsDark) {
		double lightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return lightness > 0.5 ? objectIfColorIsLight : objectIfColorIsDark;
	}

	/**
	 * "RRGGBB" for CSS, alpha dropped.
	 */
	public static String to6HexString(int color) {
		return String.format("%06X", color & 0xFFFFFF);
	}
}
