package com.dravodex.adianteapps.lib.core.model.json;

import org.json.JSONObject;

/**
 * Wraps a JSONObject, which may be null, and reads values by dotted paths through nested objects,
 * e.g. "navigation_bar.background.top_color". A missing step, a JSON null or a null object gives
 * null.
 */
public class JSONObjectWrapper {

	protected JSONObject jsonObject;

	public JSONObjectWrapper(JSONObject newJsonObject) {
		this.jsonObject = newJsonObject;
	}

	private Object get(String path) {
		if (path == null) {
			return null;
		}
		Object current = jsonObject;
		for (String step : path.split("\\.")) {
			if (!(current instanceof JSONObject)) {
				return null;
			}
			current = ((JSONObject) current).opt(step);
		}
		return current == JSONObject.NULL ? null : current;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * Numbers and numeric strings; null for anything else.
	 */
	public Double getDouble(String path) {
		Object value = get(path);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return value == null ? null : Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
