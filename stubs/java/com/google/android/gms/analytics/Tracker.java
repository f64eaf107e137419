// Stand-in for Google Play services analytics' Tracker: a sent hit is written to the log with its
// tracking id, the current screen name and the hit's fields. Nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	public static final String TAG = "GoogleAnalytics";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> fields = new TreeMap<String, String>(params);
		if (screenName != null) {
			fields.put("screen_name", screenName);
		}
		Log.i(TAG, "hit for " + trackingId + ": " + fields);
	}
}
