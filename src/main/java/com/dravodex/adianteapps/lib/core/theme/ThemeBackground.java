package com.dravodex.adianteapps.lib.core.theme;

/**
 * A top to bottom gradient that turns from topColor to bottomColor at gradientPoint (0 top, 1
 * bottom).
 */
public class ThemeBackground {

	private int topColor;
	private int bottomColor;
	private double gradientPoint;

	public ThemeBackground(int topColor, int bottomColor, double gradientPoint) {
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		this.gradientPoint = gradientPoint;
	}

	public int getTopColor() {
		return topColor;
	}

	public int getBottomColor() {
		return bottomColor;
	}

	public double getGradientPoint() {
		return gradientPoint;
	}

	/**
	 * The color that covers most of the background: the top one when the gradient turns at half
	 * height or lower.
	 */
	public int getRelevantColor() {
		return gradientPoint >= 0.5 ? topColor : bottomColor;
	}
}
