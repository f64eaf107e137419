package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

/**
 * Base of the library's activities: sets the configuration's context, then runs the pre-create,
 * create and post-create steps in that order.
 */
public class CoreActivity extends Activity {

	public static void start(Activity fromActivity, Class<? extends Activity> activityClass, Bundle extras) {
		Intent intent = new Intent(fromActivity, activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		fromActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the configuration needs the application context before being used
		Configuration.setContext(getApplicationContext());

		onPreCreateActivity(savedInstanceState);
		onCreateActivity(savedInstanceState);
		onPostCreateActivity(savedInstanceState);
	}

	protected void onPreCreateActivity(Bundle savedInstanceState) {
	}

	protected void onCreateActivity(Bundle savedInstanceState) {
	}

	protected void onPostCreateActivity(Bundle savedInstanceState) {
	}

	public void finishWithoutTransition() {
		finish();
		overridePendingTransition(0, 0);
	}

}
