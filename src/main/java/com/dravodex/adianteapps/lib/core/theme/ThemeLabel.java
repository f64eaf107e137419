/*
 * Immutable bundle of a label's look, fixed at construction: its color in the normal state, its
 * color when highlighted, and its typeface.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.Typeface;

public class ThemeLabel {

	private int normalColor;
	private int highlightedColor;
	private Typeface font;

	public ThemeLabel(int normalColor, int highlightedColor, Typeface font) {
		this.normalColor = normalColor;
		this.highlightedColor = highlightedColor;
		this.font = font;
	}

	public int getNormalColor() {
		return normalColor;
	}

	public int getHighlightedColor() {
		return highlightedColor;
	}

	public Typeface getFont() {
		return font;
	}
}
