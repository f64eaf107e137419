package com.dravodex.adianteapps.lib.core.helper;

import android.graphics.Typeface;

public class FontHelper {

	/**
	 * The typeface of a font family name, e.g. "serif" or "sans-serif-light"; Typeface.DEFAULT for
	 * null or "".
	 */
	public static Typeface getFont(String fontName) {
		if (StringHelper.isNullOrEmpty(fontName)) {
			return Typeface.DEFAULT;
		}
		return Typeface.create(fontName, Typeface.NORMAL);
	}
}
