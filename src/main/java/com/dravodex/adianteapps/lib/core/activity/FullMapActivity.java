package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.lib.core.helper.ShareHelper;

/**
 * Shows a point on a map, with its title in the bar. The map is the Google Maps web page of the
 * point.
 */
public class FullMapActivity extends AppModuleBaseActivity {

	public static void start(Activity fromActivity, int appCode, int appModuleId, double latitude, double longitude, String title, String address, Bundle extras) {
		Bundle bundle = (extras == null) ? new Bundle() : new Bundle(extras);
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		bundle.putString("title", title);
		bundle.putString("address", address);
		AppModuleBaseActivity.start(fromActivity, FullMapActivity.class, appCode, appModuleId, bundle);
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		actionBar.setTitle(extras.getString("title"));

		WebView mapWebView = new WebView(this);
		mapWebView.getSettings().setJavaScriptEnabled(true);
		// the map's redirects and links stay inside this screen
		mapWebView.setWebViewClient(new WebViewClient());
		appModuleBaseActivityMainContainer.addView(mapWebView);
		mapWebView.loadUrl(ShareHelper.buildGoogleMapsLink(extras.getString("address"), extras.getDouble("latitude"), extras.getDouble("longitude")));
	}

}
