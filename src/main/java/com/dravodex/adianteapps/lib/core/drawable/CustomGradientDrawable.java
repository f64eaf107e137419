package com.dravodex.adianteapps.lib.core.drawable;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;

import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;

/**
 * Top to bottom gradient of a ThemeBackground: the top color at the top edge, half way between
 * both colors at the gradient point and the bottom color at the bottom edge. Corners in dip.
 */
public class CustomGradientDrawable extends PaintDrawable {

	public CustomGradientDrawable(final ThemeBackground background, double cornerRadiusDip) {
		// Eight equal radii give a shape even for square corners, which setCornerRadius(0) drops;
		// without a shape the shader factory is never applied and the paint draws black.
		float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) cornerRadiusDip, Resources.getSystem().getDisplayMetrics());
		setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
		setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				int middleColor = (Integer) new ArgbEvaluator().evaluate(0.5f, background.getTopColor(), background.getBottomColor());
				return new LinearGradient(0, 0, 0, height,
						new int[] { background.getTopColor(), middleColor, background.getBottomColor() },
						new float[] { 0f, (float) background.getGradientPoint(), 1f },
						Shader.TileMode.CLAMP);
			}
		});
	}
}
