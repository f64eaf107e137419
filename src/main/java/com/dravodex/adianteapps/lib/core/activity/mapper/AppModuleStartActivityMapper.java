package com.dravodex.adianteapps.lib.core.activity.mapper;

import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebStartActivity;

/**
 * Maps a module type of the app description to the activity that starts that module.
 */
public class AppModuleStartActivityMapper {

	/**
	 * Null for a module type the library does not know.
	 */
	public static Class<? extends AppModuleStartBaseActivity> getClassForModuleType(String moduleType) {
		if ("remote_web".equals(moduleType)) {
			return RemoteWebStartActivity.class;
		}
		return null;
	}

}
