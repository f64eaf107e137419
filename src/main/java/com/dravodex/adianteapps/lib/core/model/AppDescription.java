/*
 * Wraps the parsed JSON of one app. Most settings are read from the object on each call through
 * optInt or optString, while the modules, theme and resources are built once in the constructor.
 * safeParse loads the file from FileStorage, and it accepts a description only if root_module_id
 * names one of its modules.
 */
package com.dravodex.adianteapps.lib.core.model;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;
import com.dravodex.adianteapps.lib.core.theme.ThemeJSONObjectWrapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app as the server describes it: its settings, modules, theme and resources. It is kept in a
 * FileStorage file, whose name it carries.
 */
public class AppDescription {

	private JSONObject jsonObject;
	private String jsonFileName;
	/**
	 * Kept in the order of the "modules" array; getAppModule returns the first match, so a
	 * repeated id hides any later module with the same id.
	 */
	private ArrayList<AppModule> appModules = new ArrayList<AppModule>();
	private ThemeJSONObjectWrapper theme;
	private ThemeJSONObjectWrapper resources;

	public AppDescription(JSONObject jsonObject, String jsonFileName) {
		this.jsonObject = jsonObject;
		this.jsonFileName = jsonFileName;
		// A missing or non-array "modules" leaves the list empty, so getRootModule gives null and
		// safeParse rejects the description.
		JSONArray modules = jsonObject.optJSONArray("modules");
		if (modules != null) {
			for (int i = 0; i < modules.length(); i++) {
				appModules.add(new AppModule(modules.optJSONObject(i)));
			}
		}
		// optJSONObject gives null for a missing section; the wrapper accepts null and then
		// answers null for every path.
		theme = new ThemeJSONObjectWrapper(jsonObject.optJSONObject("theme"));
		resources = new ThemeJSONObjectWrapper(jsonObject.optJSONObject("resources"));
	}

	/**
	 * Reads and parses a stored description; null when the file is missing or does not hold a
	 * description with its root module.
	 */
	public static AppDescription safeParse(String jsonFileName) {
		FileInputStream fis = FileStorage.get(jsonFileName);
		if (fis == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads the file in 8 KB chunks until the end of the stream, then decodes the bytes as
			// UTF-8.
			byte[] data = new byte[8192];
			int count;
			while ((count = fis.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			AppDescription appDescription = new AppDescription(new JSONObject(bos.toString("UTF-8")), jsonFileName);
			// A description without a valid root module is treated the same as an unreadable one.
			return appDescription.getRootModule() == null ? null : appDescription;
		} catch (Throwable e) {
			Log.e("AdianteApps", "Could not parse app description " + jsonFileName, e);
			return null;
		} finally {
			try {
				// The stream is closed on every path, and close errors are ignored.
				fis.close();
			} catch (Throwable e) { }
		}
	}

	public String getJsonFileName() {
		return jsonFileName;
	}

	public int getAppCode() {
		// 0 when "app_code" is missing or not a number.
		return jsonObject.optInt("app_code");
	}

	public String getTitle() {
		// The null fallback makes a missing key give null rather than "".
		return jsonObject.optString("title", null);
	}

	public String getAndroidSenderId() {
		return jsonObject.optString("android_sender_id", null);
	}

	public String getFacebookAppId() {
		return jsonObject.optString("facebook_app_id", null);
	}

	public String getTwitterApiKey() {
		return jsonObject.optString("twitter_api_key", null);
	}

	public String getTwitterApiSecret() {
		return jsonObject.optString("twitter_api_secret", null);
	}

	public String getGoogleAnalyticsTrackingId() {
		return jsonObject.optString("google_analytics_tracking_id", null);
	}

	public AppModule getRootModule() {
		// A missing root_module_id reads as 0, so a module with id 0 would then be the root.
		return getAppModule(jsonObject.optInt("root_module_id"));
	}

	/**
	 * Null when the app has no module with that id.
	 */
	public AppModule getAppModule(int appModuleId) {
		for (AppModule appModule : appModules) {
			if (appModule.getId() == appModuleId) {
				return appModule;
			}
		}
		return null;
	}

	public ThemeJSONObjectWrapper getTheme() {
		return theme;
	}

	public ThemeJSONObjectWrapper getResources() {
		return resources;
	}
}
