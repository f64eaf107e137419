/*
 * Resolves theme values for the UI from the current app's theme and resources JSON, falling back
 * to caller-supplied defaults whenever a value is absent or no theme is set. All public methods
 * are static and share one lazily created instance holding the current description, theme and
 * resources, so setCurrentAppDescription or setCurrentAppTheme must run before lookups return
 * themed values. Each lookup joins tabName and key into a path. Composite getters such as
 * getBackground and getLabel extend that path with suffixes and call the simple getters, and the
 * configure methods apply the results to views and CustomButton.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.FontHelper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.view.CustomButton;

public class DynamicTheme {
	/**
	 * Single shared instance, created on the first getInstance call and never reset.
	 */
	private static DynamicTheme _instance = null;
	
	private AppDescription currentAppDescription = null;
	private ThemeJSONObjectWrapper currentAppTheme = null;
	private ThemeJSONObjectWrapper currentAppResources = null;

	private DynamicTheme() {
		
	}
	
	private static DynamicTheme getInstance() {
		if (_instance == null) {
			_instance = new DynamicTheme();
		}
		return _instance;
	}
	
	
	/**
	 * Replaces both theme and resources from the description, so a theme set earlier through
	 * setCurrentAppTheme is overwritten.
	 */
	public static void setCurrentAppDescription(AppDescription appDescription) {
		DynamicTheme instance = getInstance();
		instance.currentAppDescription = appDescription;
		instance.currentAppTheme = instance.currentAppDescription.getTheme();
		instance.currentAppResources = instance.currentAppDescription.getResources();
	}
	
	/**
	 * Swaps only the theme; resources from the last description stay in place and are still used
	 * by getResourceUrl.
	 */
	public static void setCurrentAppTheme(ThemeJSONObjectWrapper appTheme) {
		DynamicTheme instance = getInstance();
		instance.currentAppTheme = appTheme;
	}
	
	public static Typeface getFont(String tabName, String key, String defaultFont) {		
		// Null parts become empty strings so the concatenation never puts the text "null" into the
		// path.
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		// Parts are joined without a separator, so keys carry their own leading dot, e.g. "button"
		// + ".font" gives "button.font".
		String path = tabName + key;
		Typeface font;
		DynamicTheme instance = getInstance();
		if (instance.currentAppTheme == null) {
			// Even with no theme the default still goes through FontHelper, so defaultFont is a
			// font name, not a Typeface.
			font = FontHelper.getFont(defaultFont);
		} else {
			String fontNameString = instance.currentAppTheme.getString(path);
			if (fontNameString == null) {
				font = FontHelper.getFont(defaultFont);
			} else {
				font = FontHelper.getFont(fontNameString);
			}
		}
		return font;
	}
	
	public static String getFontFamily(String tabName, String key, String defaultFontFamily) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		String fontFamily = defaultFontFamily;
		DynamicTheme instance = getInstance();
		if (instance.currentAppTheme != null) {
			String fontFamilyString = instance.currentAppTheme.getString(path);
			if (fontFamilyString != null) {
				fontFamily = fontFamilyString;
			}
		}
		return fontFamily;
	}
	
	public static int getColor(String tabName, String key, int defaultColor) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		int color = defaultColor;
		DynamicTheme instance = getInstance();
		if (instance.currentAppTheme != null) {
			// getColor returns null both for a missing key and for an unparsable color string, so
			// either case keeps the default.
			Integer colorInteger = instance.currentAppTheme.getColor(path);
			if (colorInteger != null) {
				color = colorInteger;
			}
		}
		return color;
	}
	
	public static double getDouble(String tabName, String key, double defaultDouble) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		double doubleValue = defaultDouble;
		DynamicTheme instance = getInstance();
		if (instance.currentAppTheme != null) {
			Double doubleAsDouble = instance.currentAppTheme.getDouble(path);
			if (doubleAsDouble != null) {
				doubleValue = doubleAsDouble;
			}
		}
		return doubleValue;
	}
	
	public static String getResourceUrl(String tabName, String key, String defaultResourceUrl) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		String url = defaultResourceUrl;
		DynamicTheme instance = getInstance();
		// Two-step lookup: the theme maps the path to a resource label, and the resources map that
		// label to the URL; a miss at either step keeps the default.
		if (instance.currentAppTheme != null && instance.currentAppResources != null) {
			String urlLabel = instance.currentAppTheme.getString(path);
			if (urlLabel != null) {
				String urlString = instance.currentAppResources.getString(urlLabel);
				if (urlString != null) {
					url = urlString;
				}
			}
		}
		return url;
	}
	
	public static ThemeBackground getBackground(String tabName, String key, int defaultColor) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}
		
		String path = tabName + key;
		// Each part reads its own sub-key, e.g. tab "main" and key ".bg" read "main.bg.top_color",
		// "main.bg.bottom_color" and "main.bg.gradient_point"; both colors default to defaultColor
		// and the gradient point to 0.5.
		ThemeBackground background = new ThemeBackground(
				getColor(path, ".top_color", defaultColor),
				getColor(path, ".bottom_color", defaultColor),
				getDouble(path, ".gradient_point", 0.5));
		return background;
	}
	
	public static ThemeLabel getLabel(String tabName, String key, int defaultNormalColor, int defaultHighlightedColor) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		// Without a ".font" entry the font is whatever FontHelper returns for an empty name.
		ThemeLabel label = new ThemeLabel(
				getColor(path, ".normal_color", defaultNormalColor),
				getColor(path, ".highlighted_color", defaultHighlightedColor),
				getFont(path, ".font", ""));
		return label;
	}
	
	public static CustomGradientDrawable getGradientBackground(String tabName, String key, int defaultColor, double cornerRadiusDip) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		// The full path is passed as tabName with an empty key, so getBackground reads path +
		// ".top_color" and its siblings.
		ThemeBackground background = DynamicTheme.getBackground(path, "", defaultColor);
		CustomGradientDrawable backgroundDrawable = new CustomGradientDrawable(background, cornerRadiusDip);
		return backgroundDrawable;
	}
	
	public static StateListDrawable stateBackground(String tabName, String key, int defaultNormalColor, int defaultHighlightedColor, double cornerRadiusDip) {
		if (tabName == null) {
			tabName = "";
		}
		if (key == null) {
			key = "";
		}

		String path = tabName + key;
		// The two states read sibling sub-trees, e.g. "btn.normal_background.top_color" and
		// "btn.highlighted_background.top_color", each with its own default color.
		CustomGradientDrawable normalBackgroundDrawable = DynamicTheme.getGradientBackground(path, ".normal_background", defaultNormalColor, cornerRadiusDip);
		CustomGradientDrawable highlightedBackgroundDrawable = DynamicTheme.getGradientBackground(path, ".highlighted_background", defaultHighlightedColor, cornerRadiusDip);
		StateListDrawable stateDrawable = DrawableUtils.stateListDrawable(normalBackgroundDrawable, highlightedBackgroundDrawable);
		return stateDrawable;
	}
	
	public static StateListDrawable stateBackgroundWithSingleBackground(String tabName, String key, int defaultColor, double cornerRadiusDip) {
		CustomGradientDrawable singleBackgroundDrawable = DynamicTheme.getGradientBackground(tabName, key, defaultColor, cornerRadiusDip);
		// The same drawable serves both states, so the highlighted state looks identical to the
		// normal one.
		StateListDrawable stateDrawable = DrawableUtils.stateListDrawable(singleBackgroundDrawable, singleBackgroundDrawable);
		return stateDrawable;
	}
	
	/**
	 * Picks between two caller objects by whether the effective background is light or dark; the
	 * highlighted background replaces the regular one only when the regular one's relevant color
	 * falls below the 0.6 alpha threshold.
	 */
	public static Object contrastingObject(String regularBackgroundTabName, int defaultRegularBackgroundColor, String highlightedBackgroundTabName, int defaultHighlightedBackgroundColor, Object objectIfColorIsLight, Object objectIfColorIsDark) {
		ThemeBackground background = DynamicTheme.getBackground(regularBackgroundTabName, "", defaultRegularBackgroundColor);
		if (ColorHelper.alpha(background.getRelevantColor()) < 0.6f) {
			// The relevant color of the normal background is not opaque, use highlighted background instead
			background = DynamicTheme.getBackground(highlightedBackgroundTabName, "", defaultHighlightedBackgroundColor);
		}
		int relevantColor = background.getRelevantColor();
		return ColorHelper.contrastingObject(relevantColor, objectIfColorIsLight, objectIfColorIsDark);
	}
	
	public static Drawable contrastingDrawableResource(String regularBackgroundTabName, int defaultRegularBackgroundColor, String highlightedBackgroundTabName, int defaultHighlightedBackgroundColor, String drawableResourcePrefix) {
		// Both variants are loaded before the choice: "_black" serves light backgrounds and
		// "_white" dark ones.
		Drawable drawableIfColorIsLight = Configuration.getDrawable(drawableResourcePrefix + "_black");
		Drawable drawableIfColorIsDark = Configuration.getDrawable(drawableResourcePrefix + "_white");
		return (Drawable) contrastingObject(regularBackgroundTabName, defaultRegularBackgroundColor, highlightedBackgroundTabName, defaultHighlightedBackgroundColor, drawableIfColorIsLight, drawableIfColorIsDark);
	}
	
	public static StateListDrawable stateDrawableResource(
			String normalBackgroundTabName, int defaultNormalRegularBackgroundColor, int defaultHighlightedRegularBackgroundColor,
			String highlightedBackgroundTabName, int defaultHighlightedBackgroundColor, String drawableResourcePrefix) {
		// Each state gets its own contrasting image, e.g. prefix "ic_back" yields
		// "ic_back_normal_black" or "ic_back_normal_white" for the normal state, chosen against
		// that state's background.
		Drawable normalDrawable = DynamicTheme.contrastingDrawableResource(normalBackgroundTabName + ".normal_background", defaultNormalRegularBackgroundColor, highlightedBackgroundTabName, defaultHighlightedBackgroundColor, drawableResourcePrefix + "_normal");
		Drawable highlightedDrawable = DynamicTheme.contrastingDrawableResource(normalBackgroundTabName + ".highlighted_background", defaultHighlightedRegularBackgroundColor, highlightedBackgroundTabName, defaultHighlightedBackgroundColor, drawableResourcePrefix + "_highlighted");
		StateListDrawable stateDrawable = DrawableUtils.stateListDrawable(normalDrawable, highlightedDrawable);
		return stateDrawable;
	}
	
	
	/*
	 * UI helper functions
	 */
	public static void configureTextView(TextView textView, String textTabName, String textKey, int defaultNormalTextColor, int defaultHighlightedTextColor) {

		if (textTabName == null) {
			textTabName = "";
		}
		if (textKey == null) {
			textKey = "";
		}

		String textPath = textTabName + textKey;
		
		// The label sub-keys are read under this path, so tab "btn" and key ".text" read
		// "btn.text.normal_color", "btn.text.highlighted_color" and "btn.text.font".
		ThemeLabel themeLabel = DynamicTheme.getLabel(textPath, "", defaultNormalTextColor, defaultHighlightedTextColor);
		// The normal and highlighted colors are combined by DrawableUtils into one color state
		// list, applied to both the text and its links.
		textView.setTextColor(DrawableUtils.colorStateList(themeLabel.getNormalColor(), themeLabel.getHighlightedColor()));
		textView.setLinkTextColor(DrawableUtils.colorStateList(themeLabel.getNormalColor(), themeLabel.getHighlightedColor()));
		textView.setTypeface(themeLabel.getFont());
	}
	
	public static void configureEditText(EditText editText, String backgroundTabName, String backgroundKey, int defaultNormalTextColor, int defaultHighlightedTextColor, int defaultFrameColor) {
		DynamicTheme.configureTextView(editText, backgroundTabName, backgroundKey, defaultNormalTextColor, defaultHighlightedTextColor);
		// TODO: Use frame color
	}
	
	public static void configureCustomButton(int buttonWidth, int buttonHeight,
			CustomButton customButton,
			String buttonBackgroundTabName, double defaultCornerRadius, int defaultNormalBackgroundColor, int defaultHighlightedBackgroundColor,
			String imageNormalAndHighlightedBackgroundTabName, int defaultNormalAndHighlightedBackgroundColor,
			int imageWidth, int imageHeight, String imageResourcePrefix,
			String buttonText, int defaultNormalTextColor, int defaultHighlightedTextColor, int maximumTextSize) {

		// A null button is logged and skipped rather than throwing.
		if (customButton == null) {
			Log.e("AdianteApps", "Trying to configure NULL CustomButton");
			return;
		}
		
		// Set button size
		if (buttonWidth != 0 || buttonHeight != 0) {
			// A 0 by 0 size leaves the button's size untouched; otherwise both values are passed,
			// even if one of them is zero.
			customButton.setCustomButtonSize(buttonWidth, buttonHeight);
		}

		// Set button background
		{
			// A theme corner_radius overrides defaultCornerRadius and is shared by both state
			// backgrounds.
			double cornerRadius = DynamicTheme.getDouble(buttonBackgroundTabName, ".corner_radius", defaultCornerRadius);
			StateListDrawable buttonBackgorundDrawable = DynamicTheme.stateBackground(buttonBackgroundTabName, ".state_background", defaultNormalBackgroundColor, defaultHighlightedBackgroundColor, cornerRadius);
			customButton.setCustomButtonBackground(buttonBackgorundDrawable);
		}
		
		if (imageResourcePrefix != null) {
			// Set button image
			StateListDrawable buttonImageDrawable = DynamicTheme.stateDrawableResource(buttonBackgroundTabName + ".state_background", defaultNormalBackgroundColor, defaultHighlightedBackgroundColor, imageNormalAndHighlightedBackgroundTabName, defaultNormalAndHighlightedBackgroundColor, imageResourcePrefix);
			customButton.setCustomButtonImage(imageWidth, imageHeight, buttonImageDrawable);
		}
		
		if (buttonText != null) {
			// Configure button text
			DynamicTheme.configureTextView(customButton.getCustomButtonTextView(), buttonBackgroundTabName, ".text", defaultNormalTextColor, defaultHighlightedTextColor);
			customButton.setCustomButtonText(buttonText);
			// Calculate button text size
			// 1. With the height of the button
			float heightLimitInDip = buttonHeight / 2.0f;
			// A zero or near-zero height removes the height limit.
			if (heightLimitInDip <= 0.01f) {
				heightLimitInDip = Float.MAX_VALUE;
			}
			// 2. With the width of the button
			float widthForOneCharacterInDip = buttonWidth / (buttonText.length() == 0 ? 1.0f : buttonText.length());
			float widthLimitInDip;
			if (widthForOneCharacterInDip <= 0.01f) {
				widthLimitInDip = Float.MAX_VALUE;
			} else {
				widthLimitInDip = widthForOneCharacterInDip;
			}
			// 3. With the maximumTextSize parameter
			// The minimum between the previous three is the desired textSize
			int textSize = (int) Math.floor(Math.min(Math.min(heightLimitInDip, widthLimitInDip), maximumTextSize));
			customButton.getCustomButtonTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}
	}
	
	public static void configureImageNavBarButton(CustomButton customButton,
			String buttonTabName, int defaultNormalBackgroundColor, int defaultHighlightedBackgroundColor,
			String imageNormalAndHighlightedBackgroundTabName, int defaultNormalAndHighlightedBackgroundColor,
			String imageResourcePrefix) {

		// A fixed 30 by 30 button with a 20 by 20 image and square corners; no text is set, so the
		// zero text arguments are never read.
		int buttonWidth = 30;
		int buttonHeight = 30;

		int imageWidth = 20;
		int imageHeight = 20;

		DynamicTheme.configureCustomButton(buttonWidth, buttonHeight, customButton,
				buttonTabName, 0.0, defaultNormalBackgroundColor, defaultHighlightedBackgroundColor,
				imageNormalAndHighlightedBackgroundTabName, defaultNormalAndHighlightedBackgroundColor,
				imageWidth, imageHeight, imageResourcePrefix,
				null, 0, 0, 0);
	}
	
	public static void configureTextButton(int buttonWidth, int buttonHeight, CustomButton customButton,
			String buttonBackgroundTabName, int defaultNormalBackgroundColor, int defaultHighlightedBackgroundColor,
			String buttonText, int defaultNormalTextColor, int defaultHighlightedTextColor,
			int maximumTextSize) {

		// The null image prefix skips the image step, so the "" tab name and -1 color are never
		// read.
		DynamicTheme.configureCustomButton(buttonWidth, buttonHeight, customButton,
				buttonBackgroundTabName, 0.0, defaultNormalBackgroundColor, defaultHighlightedBackgroundColor,
				"", -1, 0, 0, null,
				buttonText, defaultNormalTextColor, defaultHighlightedTextColor, maximumTextSize);
	}
}
