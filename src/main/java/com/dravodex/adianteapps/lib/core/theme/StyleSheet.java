/*
 * Builds rounded-corner drawables from plain colors, and sets a button background to a state list
 * made of one such drawable per color.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;

/**
 * Fixed styles of the library's own screens, independent of the app theme.
 */
public class StyleSheet {

	private static final int BUTTON_CORNER_RADIUS_DIP = 6;

	public static Drawable roundedCornersDrawable(int color, int cornerRadiusDip) {
		// The top and bottom colors are the same, so the 0.5 gradient point has no visible effect
		// and the fill is one flat color.
		return new CustomGradientDrawable(new ThemeBackground(color, color, 0.5), cornerRadiusDip);
	}

	public static void configureRoundedCornersButton(Button button, int normalColor, int highlightedColor) {
		DrawableUtils.setViewBackgroundDrawable(button, DrawableUtils.stateListDrawable(
				roundedCornersDrawable(normalColor, BUTTON_CORNER_RADIUS_DIP),
				roundedCornersDrawable(highlightedColor, BUTTON_CORNER_RADIUS_DIP)));
	}
}
