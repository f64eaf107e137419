/*
 * Every call goes through Configuration.getSharedPreferences, so Configuration must have its
 * context first. Writes use commit, which finishes the write before returning.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Values kept in Configuration's shared preferences. String arrays are stored as JSON arrays.
 */
public class SharedPreferencesHelper {

	public static String getString(String key, String defaultValue) {
		return Configuration.getSharedPreferences().getString(key, defaultValue);
	}

	public static void putString(String key, String value) {
		Configuration.getSharedPreferences().edit().putString(key, value).commit();
	}

	public static void removeKey(String key) {
		Configuration.getSharedPreferences().edit().remove(key).commit();
	}

	/**
	 * Returns defaultValue both for a missing key and for a stored value that is not a JSON array;
	 * for example, stored ["a","b"] gives the list [a, b].
	 */
	public static List<String> getStringArray(String key, List<String> defaultValue) {
		String json = getString(key, null);
		if (json == null) {
			return defaultValue;
		}
		try {
			JSONArray array = new JSONArray(json);
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getString(i));
			}
			return result;
		} catch (Throwable e) {
			Log.e("AdianteApps", "Stored value is not a string array: " + key, e);
			return defaultValue;
		}
	}

	public static void putStringArray(String key, List<String> value) {
		// Stored as JSON array text so getStringArray can read it back; the list [a, b] is saved
		// as ["a","b"].
		putString(key, new JSONArray(value).toString());
	}
}
