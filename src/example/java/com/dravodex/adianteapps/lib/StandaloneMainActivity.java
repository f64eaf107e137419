package com.dravodex.adianteapps.lib;

import com.dravodex.adianteapps.lib.core.activity.StandaloneLaunchAppActivity;

/**
 * The host app's launcher: a standalone app opens its app code through the library.
 * ShowNotificationActivity finds it by this name.
 */
public class StandaloneMainActivity extends StandaloneLaunchAppActivity {
}
