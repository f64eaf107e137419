/*
 * A screen that shows only the error_generic layout; start passes it no extras.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;

/**
 * Generic error screen. The error is sent to analytics as a non-fatal exception.
 */
public class ErrorCoreActivity extends CoreActivity {

	public static void start(Activity fromActivity, Throwable throwable) {
		// The report is sent before the screen is started.
		GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), "ErrorCoreActivity: ", throwable, false);
		CoreActivity.start(fromActivity, ErrorCoreActivity.class, null);
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		// super.onCreateActivity is not called; the base version is empty, so nothing is skipped.
		setContentView(R.layout.error_generic);
	}

}
