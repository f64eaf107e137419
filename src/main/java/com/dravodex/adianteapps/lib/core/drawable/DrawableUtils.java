/*
 * Builds state-dependent drawables and colors from one shared state table, so both give the same
 * answer for the same view state.
 */
package com.dravodex.adianteapps.lib.core.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class DrawableUtils {

	// Highlighted when pressed, selected or focused; normal otherwise
	private static final int[][] STATES = new int[][] {
			new int[] { android.R.attr.state_pressed },
			new int[] { android.R.attr.state_selected },
			new int[] { android.R.attr.state_focused },
			new int[] { } };

	public static void setViewBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Android uses the first state set that matches, so the empty set in last place is the
	 * fallback; i < STATES.length - 1 gives the highlighted drawable to the first three entries.
	 */
	public static StateListDrawable stateListDrawable(Drawable normalDrawable, Drawable highlightedDrawable) {
		StateListDrawable stateDrawable = new StateListDrawable();
		for (int i = 0; i < STATES.length; i++) {
			stateDrawable.addState(STATES[i], i < STATES.length - 1 ? highlightedDrawable : normalDrawable);
		}
		return stateDrawable;
	}

	public static ColorStateList colorStateList(int normalColor, int highlightedColor) {
		// Colors line up with STATES by index: a pressed, selected or focused view gets
		// highlightedColor, and a view in none of these states gets normalColor.
		return new ColorStateList(STATES, new int[] { highlightedColor, highlightedColor, highlightedColor, normalColor });
	}
}
