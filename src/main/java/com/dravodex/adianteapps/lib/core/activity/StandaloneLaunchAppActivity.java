package com.dravodex.adianteapps.lib.core.activity;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

/**
 * Launches the standalone app whose code is configured. A standalone app's launcher activity,
 * <package>.StandaloneMainActivity, extends this class.
 */
public class StandaloneLaunchAppActivity extends LaunchAppActivity {

	@Override
	protected int getAppCode() {
		return Configuration.getStandaloneAppCode();
	}

}
