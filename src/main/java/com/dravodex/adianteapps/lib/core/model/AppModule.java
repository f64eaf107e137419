package com.dravodex.adianteapps.lib.core.model;

import org.json.JSONObject;

/**
 * One module of an app, read from its object in the description's "modules" array.
 */
public class AppModule {

	private JSONObject jsonObject;

	public AppModule(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public int getId() {
		return jsonObject.optInt("id");
	}

	public String getModuleType() {
		return jsonObject.optString("type", null);
	}

	public String getTitle() {
		return jsonObject.optString("title", null);
	}

	/**
	 * The page a remote_web module shows; null for modules without one.
	 */
	public String getUrl() {
		return jsonObject.optString("url", null);
	}
}
