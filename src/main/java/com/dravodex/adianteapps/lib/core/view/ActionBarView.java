/*
 * Builds the bar as a horizontal row: an optional back button at the start, a title that takes all
 * free width, and a container for extra views at the end. The constructor applies the theme and
 * fixed sizes. After that, setTitle, addBackButton and addRightView may be called in any order.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

/**
 * Bar on top of a module screen, themed from "navigation_bar": an optional back button, the
 * title, and views added on the right.
 */
public class ActionBarView extends LinearLayout {

	private TextView titleView;
	private LinearLayout rightContainer;

	public ActionBarView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = Configuration.fromDipToPixels(7);
		setPadding(padding, 0, padding, 0);
		// Full width and 44 dip tall; the 7 dip side padding set above keeps the children off the
		// edges.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Configuration.fromDipToPixels(44)));
		DrawableUtils.setViewBackgroundDrawable(this, DynamicTheme.getGradientBackground("navigation_bar.background", "", Color.BLACK, 0.0));

		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		DynamicTheme.configureTextView(titleView, "navigation_bar", ".title", Color.WHITE, Color.WHITE);
		// Width 0 with weight 1 gives the title every pixel the back button and right container
		// leave, so a long title is cut with an ellipsis instead of pushing them off the bar.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		rightContainer = new LinearLayout(context);
		rightContainer.setGravity(Gravity.CENTER_VERTICAL);
		addView(rightContainer);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void addBackButton(View.OnClickListener onClickListener) {
		CustomButton backButton = new CustomButton(getContext());
		DynamicTheme.configureTextButton(60, 30, backButton, "navigation_bar.back_button", 0, Color.GRAY,
				Configuration.getString(R.string.back), Color.WHITE, Color.WHITE, 15);
		backButton.setOnClickListener(onClickListener);
		// Index 0 puts the button before the title even though the title was added first; each
		// call adds another button.
		addView(backButton, 0);
	}

	public void addRightView(View view) {
		rightContainer.addView(view);
	}

}
