/*
 * Builds a vertical, centred button whose image and text children stay gone until their setters
 * make them visible. Every size passes through dipToPixels, where 0 means wrap content.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;

/**
 * Clickable view with an image over a text, both centred and hidden until set. Image and text
 * share the button's pressed state, so state drawables and color lists follow it. Sizes are in
 * dip.
 */
public class CustomButton extends LinearLayout {

	private ImageView imageView;
	private TextView textView;

	public CustomButton(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);

		imageView = new ImageView(context);
		imageView.setDuplicateParentStateEnabled(true);
		imageView.setVisibility(View.GONE);
		addView(imageView);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setDuplicateParentStateEnabled(true);
		textView.setVisibility(View.GONE);
		addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// 0 dip means the size follows the content
	private int dipToPixels(int dip) {
		// applyDimension multiplies by the screen density and the cast truncates: 5 dip at density
		// 1.5 gives 7.5, stored as 7 pixels.
		return dip == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	public void setCustomButtonSize(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// A button not yet added to a parent has no layout params, so plain ones are made here and
		// width and height can be set before it is added.
		if (params == null) {
			params = new ViewGroup.LayoutParams(0, 0);
		}
		params.width = dipToPixels(width);
		params.height = dipToPixels(height);
		setLayoutParams(params);
	}

	public void setCustomButtonBackground(Drawable drawable) {
		DrawableUtils.setViewBackgroundDrawable(this, drawable);
	}

	public void setCustomButtonImage(int width, int height, Drawable drawable) {
		// These are LinearLayout params because the image sits in this vertical layout; FIT_CENTER
		// keeps the drawable's aspect ratio inside that box.
		imageView.setLayoutParams(new LayoutParams(dipToPixels(width), dipToPixels(height)));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageDrawable(drawable);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Exposes the text child so callers can style it directly; its text still shows only after
	 * setCustomButtonText.
	 */
	public TextView getCustomButtonTextView() {
		return textView;
	}

	public void setCustomButtonText(String text) {
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
	}
}
