/*
 * Checks how DynamicTheme reads theme values by key path and suffix, falling back to a given
 * default. It also checks how colours, fonts, backgrounds and themed buttons are built from those
 * values. setUp installs an AppDescription parsed from APP as the current one, whose theme and
 * resources supply every value. tearDown clears the static _instance so each test starts again
 * from setUp. Later assertions swap in themes read from assets.
 */
package com.dravodex.adianteapps.lib.core.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.view.CustomButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DynamicThemeTest {

	/**
	 * Written in the relaxed syntax org.json accepts, with unquoted keys and single-quoted
	 * strings. The theme has a white-to-dark nav gradient turning at 0.3, nav title colours with a
	 * serif font, and a white normal background for button1. It also has solid clear, light and
	 * dark backgrounds, clear being translucent white, and a button style whose corner radius is a
	 * string.
	 */
	private static final String APP = "{root_module_id:1, modules:[{id:1, type:'remote_web'}], resources:{logo_image:'http://h/logo.png'},"
			+ "theme:{logo:'logo_image', missing_logo:'nothing', bad:'not a color',"
			+ "nav:{background:{top_color:'#FFFFFF', bottom_color:'#101010', gradient_point:0.3}, title:{normal_color:'#112233', highlighted_color:'#445566', font:'serif'},"
			+ "button1:{state_background:{normal_background:{top_color:'#FFFFFF', bottom_color:'#FFFFFF'}}}},"
			+ "clear:{top_color:'#20FFFFFF', bottom_color:'#20FFFFFF'}, light:{top_color:'#EEEEEE', bottom_color:'#EEEEEE'}, dark:{top_color:'#000000', bottom_color:'#000000'},"
			+ "button:{corner_radius:'4', text:{normal_color:'#0000FF', highlighted_color:'#FF0000'}}}}";

	@Before
	public void setUp() throws Exception {
		Configuration.setContext(RuntimeEnvironment.getApplication());
		DynamicTheme.setCurrentAppDescription(new AppDescription(new JSONObject(APP), null));
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(DynamicTheme.class, "_instance", null);
	}

	@Test
	public void readsThemeOfAppDescriptionWithDefaults() {
		// Path and suffix are joined: nav.title plus .normal_color.
		assertEquals(Color.parseColor("#112233"), DynamicTheme.getColor("nav.title", ".normal_color", 0));
		assertEquals(7, DynamicTheme.getColor("nav.title", ".missing", 7));
		// With a null path the key is read at the top of the theme; 'not a color' does not parse,
		// so the default comes back.
		assertEquals(7, DynamicTheme.getColor(null, "bad", 7));
		assertEquals(0.3, DynamicTheme.getDouble("nav", ".background.gradient_point", 0), 1e-9);
		// corner_radius is the string '4' yet reads as 4.0.
		assertEquals(4.0, DynamicTheme.getDouble("button", ".corner_radius", 0), 1e-9);
		assertEquals("serif", DynamicTheme.getFontFamily("nav.title", ".font", "Helvetica"));
		// When the font is present the default is ignored; the family serif becomes a normal-style
		// typeface.
		assertEquals(Typeface.create("serif", Typeface.NORMAL), DynamicTheme.getFont("nav.title", ".font", ""));
		// nav has no font, so even a null default yields Typeface.DEFAULT.
		assertEquals(Typeface.DEFAULT, DynamicTheme.getFont("nav", ".font", null));
		// The theme's logo names a key in resources, which supplies the URL; missing_logo names a
		// key resources lacks, so the default is used.
		assertEquals("http://h/logo.png", DynamicTheme.getResourceUrl(null, "logo", "def"));
		assertEquals("def", DynamicTheme.getResourceUrl(null, "missing_logo", "def"));
		// The gradient turns in the upper part, so the bottom color covers most of the background
		assertEquals(Color.parseColor("#101010"), DynamicTheme.getBackground("nav", ".background", 0).getRelevantColor());
		// With no background at the path, the default colour becomes the relevant colour.
		assertEquals(Color.RED, DynamicTheme.getBackground("nav", ".none", Color.RED).getRelevantColor());
		ThemeLabel label = DynamicTheme.getLabel("nav", ".title", 0, 0);
		assertEquals(Color.parseColor("#445566"), label.getHighlightedColor());
		// The label carries the serif font rather than the default.
		assertNotEquals(Typeface.DEFAULT, label.getFont());

		// A theme read from an asset
		DynamicTheme.setCurrentAppTheme(ThemeJSONObjectWrapper.readFromJsonAsset("theme.json"));
		// theme.json supplies its own nav title colour and a monospace font.
		assertEquals(Color.parseColor("#336699"), DynamicTheme.getColor("nav.title", ".normal_color", 7));
		assertEquals("monospace", DynamicTheme.getFontFamily("nav.title", ".font", "Helvetica"));

		// A theme read from an asset that does not exist leaves every default in place
		DynamicTheme.setCurrentAppTheme(ThemeJSONObjectWrapper.readFromJsonAsset("no_theme.json"));
		assertEquals(7, DynamicTheme.getColor("nav.title", ".normal_color", 7));
		assertEquals("def", DynamicTheme.getResourceUrl(null, "logo", "def"));
		// Even with a font set in the original theme, the empty asset theme yields
		// Typeface.DEFAULT.
		assertEquals(Typeface.DEFAULT, DynamicTheme.getFont("nav.title", ".font", ""));
	}

	@Test
	public void contrastingDrawablePicksBlackOrWhite() {
		// Arguments are the background path and default, the highlighted path and default, and the
		// image base name. A light background gets the black image and a dark one the white image.
		assertEquals(R.drawable.share_normal_black, resId(DynamicTheme.contrastingDrawableResource("light", 0, "dark", 0, "share_normal")));
		// On dark, white is picked even though the highlighted background is translucent.
		assertEquals(R.drawable.share_normal_white, resId(DynamicTheme.contrastingDrawableResource("dark", 0, "clear", 0, "share_normal")));
		// A translucent background leaves the choice to the highlighted one
		assertEquals(R.drawable.share_normal_white, resId(DynamicTheme.contrastingDrawableResource("clear", 0, "dark", 0, "share_normal")));
	}

	/**
	 * Native graphics mode makes the drawable paint real pixels that getPixel can read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void squareCorneredBackgroundDrawsTheThemeColour() {
		// light is a solid #EEEEEE, so the centre pixel must match it and the Color.RED default
		// plays no part.
		Drawable background = DynamicTheme.getGradientBackground("light", "", Color.RED, 0);
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		background.setBounds(0, 0, 10, 10);
		background.draw(new Canvas(bitmap));
		assertEquals(Color.parseColor("#EEEEEE"), bitmap.getPixel(5, 5));
	}

	/**
	 * Robolectric records which resource id a drawable was created from.
	 */
	private int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void configuresCustomButton() {
		CustomButton button = new CustomButton(RuntimeEnvironment.getApplication());
		// Width 100, height 40, text Go, and a maximum text size of 30.
		DynamicTheme.configureTextButton(100, 40, button, "button", 0, 0, "Go", 0, 0, 30);
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// Half the height (20) is below the width per character (50) and the maximum (30)
		assertEquals(20 * density, button.getCustomButtonTextView().getTextSize(), 0.01);
		// Width is given in dip and applied to the layout in pixels.
		assertEquals(100 * density, button.getLayoutParams().width, 0.5);
		assertEquals(Color.BLUE, button.getCustomButtonTextView().getCurrentTextColor());
		assertTrue(button.getBackground() instanceof StateListDrawable);
		button.setPressed(true);
		// Pressing switches the text to the highlighted colour #FF0000.
		assertEquals(Color.RED, button.getCustomButtonTextView().getCurrentTextColor());

		// Height 0 leaves the width rule: 60 over the five characters of Hello is 12, below the
		// maximum of 30.
		DynamicTheme.configureTextButton(60, 0, button, "button", 0, 0, "Hello", 0, 0, 30);
		assertEquals(12 * density, button.getCustomButtonTextView().getTextSize(), 0.01);
		// With neither width nor height, the maximum of 15 is used.
		DynamicTheme.configureTextButton(0, 0, button, "button", 0, 0, "Hello", 0, 0, 15);
		assertEquals(15 * density, button.getCustomButtonTextView().getTextSize(), 0.01);

		CustomButton share = new CustomButton(RuntimeEnvironment.getApplication());
		// nav.button1 defines only a normal background, so the pressed state is judged against the
		// bar given by nav.background with a BLACK default.
		DynamicTheme.configureImageNavBarButton(share, "nav.button1", 0, 0, "nav.background", Color.BLACK, "share");
		// An image button hides its text view.
		assertEquals(View.GONE, share.getCustomButtonTextView().getVisibility());
		// The image view is the button's first child.
		StateListDrawable image = (StateListDrawable) ((android.widget.ImageView) share.getChildAt(0)).getDrawable();
		// Black image on the white normal background; the pressed one is transparent, so the dark
		// navigation bar behind it calls for a white image
		assertEquals(R.drawable.share_normal_black, resId(image.getCurrent()));
		share.setPressed(true);
		assertEquals(R.drawable.share_highlighted_white, resId(image.getCurrent()));
	}
}
