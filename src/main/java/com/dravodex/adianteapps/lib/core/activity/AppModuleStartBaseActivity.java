package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * First screen of a module. Opened as the app's root module it clears the task, so Back leaves
 * the app, and it shows no back button. Other modules open with start.
 */
public abstract class AppModuleStartBaseActivity extends AppModuleBaseActivity {

	public static void startAsRootModule(Activity fromActivity, Class<? extends AppModuleStartBaseActivity> activityClass, int appCode, int appModuleId, Bundle extras) {
		Intent intent = new Intent(fromActivity, activityClass);
		intent.putExtras(buildExtras(appCode, appModuleId, extras));
		intent.putExtra("is_root_module", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fromActivity.startActivity(intent);
	}

}
