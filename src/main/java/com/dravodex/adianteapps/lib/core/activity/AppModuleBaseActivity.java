/*
 * Reads the app code, module id and root flag from the intent extras, then looks up the stored
 * description to set the current theme and find the module. It then builds a vertical layout with
 * the action bar above a container that fills the rest. CoreActivity runs the pre-create, create
 * and post-create steps in that order, so appModule is known before the bar is titled and before
 * the page view is reported. Subclasses add their content to appModuleBaseActivityMainContainer
 * after calling super.onCreateActivity.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.ActionBarView;

/**
 * Screen of an app module: the themed action bar on top and the main container below it. The
 * app's stored description sets the theme and the module gives the title.
 */
public class AppModuleBaseActivity extends CoreActivity {

	/**
	 * Both ids are 0 when the extras lack them, because getInt defaults to 0.
	 */
	protected int appCode;
	protected int appModuleId;
	/**
	 * Set only from the is_root_module extra, which startAsRootModule adds; a root screen gets no
	 * back button.
	 */
	private boolean isRootModule = false;
	/**
	 * Stays null when no description is stored for appCode or it has no module with appModuleId;
	 * the title is then left unset and analytics gets the bare class name.
	 */
	protected AppModule appModule = null;
	protected ActionBarView actionBar;
	protected FrameLayout appModuleBaseActivityMainContainer;

	public static void start(Activity fromActivity, Class<? extends AppModuleBaseActivity> activityClass, int appCode, int appModuleId, Bundle extras) {
		CoreActivity.start(fromActivity, activityClass, buildExtras(appCode, appModuleId, extras));
	}

	/**
	 * The caller's extras are copied first, so app_code and app_module_id always override keys of
	 * the same name; null extras give a bundle with just the two ids.
	 */
	static Bundle buildExtras(int appCode, int appModuleId, Bundle extras) {
		Bundle bundle = new Bundle();
		if (extras != null) {
			bundle.putAll(extras);
		}
		bundle.putInt("app_code", appCode);
		bundle.putInt("app_module_id", appModuleId);
		return bundle;
	}

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState) {
		super.onPreCreateActivity(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appCode = extras.getInt("app_code");
			appModuleId = extras.getInt("app_module_id");
			isRootModule = extras.getBoolean("is_root_module");
		}

		AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
		if (appDescription != null) {
			// The theme is set here in the pre-create step, before onCreateActivity builds the
			// views.
			DynamicTheme.setCurrentAppDescription(appDescription);
			appModule = appDescription.getAppModule(appModuleId);
		}
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		actionBar = new ActionBarView(this);
		if (appModule != null) {
			actionBar.setTitle(appModule.getTitle());
		}
		if (!isRootModule) {
			actionBar.addBackButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		mainLayout.addView(actionBar);

		appModuleBaseActivityMainContainer = new FrameLayout(this);
		// A height of 0 with weight 1 makes the container take all the height left under the
		// action bar.
		mainLayout.addView(appModuleBaseActivityMainContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(mainLayout);
	}

	@Override
	protected void onPostCreateActivity(Bundle savedInstanceState) {
		super.onPostCreateActivity(savedInstanceState);

		// For example, a FullMapActivity whose module is titled "Map" is reported as
		// "FullMapActivity: Map".
		String screenDescription = getClass().getSimpleName() + (appModule != null ? ": " + appModule.getTitle() : "");
		GoogleAnalyticsHelper.trackPageView(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), screenDescription);
	}

}
