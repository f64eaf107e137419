/*
 * Adds theme-specific access on top of JSONObjectWrapper: loading a theme JSON from the app's
 * assets and reading color strings as Android color ints. DynamicTheme uses its string, double and
 * color getters and treats a null result as a signal to use its default.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.Color;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.json.JSONObjectWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ThemeJSONObjectWrapper extends JSONObjectWrapper {

	public static ThemeJSONObjectWrapper readFromJsonAsset(String assetFileName) {
		BufferedReader reader = null;
		
		try {
			StringBuilder buf = new StringBuilder();
			InputStream json = Configuration.getContext().getAssets().open(assetFileName);
			reader = new BufferedReader(new InputStreamReader(json));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without newlines; JSON treats line breaks as whitespace, so
				// parsing is unaffected.
				buf.append(line);
			}
			
			return new ThemeJSONObjectWrapper(new JSONObject(buf.toString()));
		} catch (Throwable e) {
			Log.e("AdianteApps", "Error loading JSON theme from assets", e);
			// Any read or parse failure is logged and yields a wrapper over null instead of an
			// exception.
			return new ThemeJSONObjectWrapper(null);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable e) { };
			}
		}
	}
	

	public ThemeJSONObjectWrapper(JSONObject newJsonObject) {
		super(newJsonObject);
	}

	public Integer getColor(String path) {
		Integer color = null;
		String colorString = this.getString(path);
		if (colorString != null) {
			try {
				// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; a malformed
				// string throws, which leaves the result null.
				color = Color.parseColor(colorString);
			} catch (Throwable e) { }
		}
		return color;
	}
}
