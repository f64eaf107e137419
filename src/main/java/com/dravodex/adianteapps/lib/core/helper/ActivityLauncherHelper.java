/*
 * Sends URLs and actions from the app's screens either to its own module activities or to other
 * apps through implicit intents. launchExternalOrInternalUrl first offers a URL to
 * handleInternalLinkUrl, which parses it as a URI and, for the applink scheme, dispatches on the
 * authority. navigate_to starts the module named by a module_id query parameter, and navigate_back
 * finishes the current screen unless it is the root module. Any other URL goes to an ACTION_VIEW
 * intent. Module launches look up the stored AppDescription by app code and map the module's type
 * to a start activity class. The external helpers show a toast when no app can handle the intent
 * and log other errors.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.LaunchAppActivity;
import com.dravodex.adianteapps.lib.core.activity.mapper.AppModuleStartActivityMapper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ActivityLauncherHelper {

	public static String INTERNAL_LINKS_PROTOCOL = "applink";

	public static void launchExternalOrInternalUrl(Activity fromActivity, int appCode, int appModuleId, String url) {
		if (!StringHelper.isNullOrEmpty(url)) {
			// handleInternalLinkUrl returns false for other schemes and for parse or launch
			// errors, so a web address, or an applink URL that fails to parse or launch, is handed
			// to an external viewer.
			if (!handleInternalLinkUrl(fromActivity, appCode, appModuleId, url)) {
				launchUrlOnExternalApp(fromActivity, url);
			}
		}
	}

	public static boolean handleInternalLinkUrl(Activity fromActivity, int appCode, int appModuleId, String url) {
		try {
			URI urlAsUri = new URI(url);
			if (INTERNAL_LINKS_PROTOCOL.equals(urlAsUri.getScheme())) {
				return launchInternalLinkUrl(fromActivity, appCode, appModuleId, urlAsUri);
			}
		}
		catch (Throwable e) {
			// This also catches the NumberFormatException from a non-numeric module_id, so the
			// caller then opens that URL externally.
			Log.e("AdianteApps", "Could not open url " + url, e);
		}
		return false;
	}

	public static boolean launchInternalLinkUrl(Activity fromActivity, int appCode, int appModuleId, URI urlAsUri) throws ActivityLauncherHelperException {
		if ("navigate_to".equalsIgnoreCase(urlAsUri.getAuthority())) {
			applink_navigate_to(fromActivity, appCode, urlAsUri);
		}
		else if ("navigate_back".equalsIgnoreCase(urlAsUri.getAuthority())) {
			applink_navigate_back(fromActivity, appCode, appModuleId);
		}

		// True for any applink URL, even one whose authority matches neither action; such a link
		// is then ignored rather than passed to another app.
		return true;
	}

	public static void applink_navigate_to(Activity fromActivity, int appCode, URI urlAsUri) throws ActivityLauncherHelperException {
		// Parameters are decoded as UTF-8, and the first name match, ignoring case, wins:
		// ?Module_Id=7&module_id=9 gives 7.
		List<NameValuePair> params = URLEncodedUtils.parse(urlAsUri, "UTF-8");
		String moduleIdString = null;
		for (NameValuePair param : params) {
			if ("module_id".equalsIgnoreCase(param.getName())) {
				moduleIdString = param.getValue();
				break;
			}
		}

		if (!StringHelper.isNullOrEmpty(moduleIdString)) {
			// The parse sits outside the try, so a value such as "abc" throws up to
			// handleInternalLinkUrl instead of being dropped here.
			int appModuleId = Integer.parseInt(moduleIdString);
			try {
				// Opened as a regular, non-root module; launchModule has already logged any
				// failure, and here it is dropped.
				launchModule(fromActivity, appCode, appModuleId, false);
			}
			catch (Throwable e) {
			}
		}
	}

	public static void applink_navigate_back(Activity fromActivity, int appCode, int appModuleId) throws ActivityLauncherHelperException {
		// check if current module is the root module
		AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
		if (appDescription == null) {
			// this code SHOULD not be reached
			Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: appDescription SHOULD exist at this point");
		}
		else {
			// The root module's screen is never finished here, so navigate_back cannot close the
			// app's first module; any other module's activity ends, revealing the screen beneath
			// it.
			int rootModuleId = appDescription.getRootModule().getId();
			if (rootModuleId != appModuleId) {
				fromActivity.finish();
			}
		}
	}

	public static void launchUrlOnExternalApp(Activity fromActivity, String url) {
		if (!StringHelper.isNullOrEmpty(url)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				fromActivity.startActivity(intent);
				// The custom transition must be set right after startActivity to apply to that
				// launch.
				fromActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
			}
			catch (ActivityNotFoundException e) {
				// present error messages
				Toast.makeText(fromActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
				Log.e("AdianteApps", "No app to open url " + url, e);
			}
			catch (Throwable e) {
				Log.e("AdianteApps", "Could not open url " + url, e);
			}
		}
	}

	public static void showRouteOnExternalApp(Activity fromActivity, double srcLat, double srcLng, double dstLat, double dstLng) {
		// Coordinates are joined with Double.toString, so 40.4 and -3.7 become saddr=40.4,-3.7,
		// while a tiny value such as 0.0001 is written as 1.0E-4.
		String url = "https://maps.google.com/maps?saddr=" + srcLat + "," + srcLng + "&daddr=" + dstLat + "," + dstLng;
		launchUrlOnExternalApp(fromActivity, url);
	}

	public static void dialPhoneOnExternalApp(Activity fromActivity, String phone) {
		if (!StringHelper.isNullOrEmpty(phone)) {
			try {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL only fills in the dialer with the number; the user still has to
				// place the call.
				intent.setData(Uri.parse("tel:" + phone));
				fromActivity.startActivity(intent);
				fromActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
			}
			catch (ActivityNotFoundException e) {
				// present error messages
				Toast.makeText(fromActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
				Log.e("AdianteApps", "No app to dial phone " + phone, e);
			}
			catch (Throwable e) {
				Log.e("AdianteApps", "Could not dial phone " + phone, e);
			}
		}
	}

	public static void sendEmailOnExternalApp(Activity fromActivity, String[] emailToArray, String subject, String body) {
		// With no recipients nothing is launched and no message is shown.
		if ((emailToArray != null) && (emailToArray.length != 0)) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");

				intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailToArray);

				if (!StringHelper.isNullOrEmpty(subject)) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}

				if (!StringHelper.isNullOrEmpty(body)) {
					intent.putExtra(Intent.EXTRA_TEXT, body);
				}

				// launch
				fromActivity.startActivity(intent);
				fromActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);

			}
			catch (ActivityNotFoundException e) {
				// present error messages
				Toast.makeText(fromActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
				Log.e("AdianteApps", "No app to send email", e);
			}
			catch (Throwable e) {
				Log.e("AdianteApps", "Could not send email", e);
			}
		}
	}

	public static void shareText(Activity fromActivity, String sharedText) {
		try {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
			// The chooser title comes from Configuration, which needs its context set beforehand,
			// as ShowNotificationActivity does in onCreate.
			fromActivity.startActivity(Intent.createChooser(sharingIntent, Configuration.getString(R.string.share_using)));
		}
		catch (Throwable e) {
			// Every failure here ends in the same short toast and, unlike the other helpers, is
			// not logged.
			Toast.makeText(fromActivity, R.string.cannot_share, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareImage(Activity fromActivity, String imageLocation) {
		try {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageLocation));
			fromActivity.startActivity(Intent.createChooser(sharingIntent, Configuration.getString(R.string.share_using)));
		}
		catch (Throwable e) {
			Toast.makeText(fromActivity, R.string.cannot_share, Toast.LENGTH_SHORT).show();
		}
	}

	public static void launchApp(Activity fromActivity, int appCode) {
		LaunchAppActivity.start(fromActivity, appCode);
	}

	public static void launchModule(Activity fromActivity, int appCode, int appModuleId, boolean asRootModule) throws ActivityLauncherHelperException {
		try {
			AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
			if (appDescription == null) {
				// this code SHOULD not be reached
				Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: appDescription SHOULD exist at this point");
			}
			else {
				String moduleType = appDescription.getAppModule(appModuleId).getModuleType();
				// A module type with no mapped activity is only logged below, so the caller gets
				// no exception and cannot tell that nothing started.
				Class<? extends AppModuleStartBaseActivity> appModuleStartActivityClass = AppModuleStartActivityMapper.getClassForModuleType(moduleType);
				if (appModuleStartActivityClass == null) {
					Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: No activity for module type " + moduleType);
				}
				else {
					// The caller's flag picks between the root and regular start paths of
					// AppModuleStartBaseActivity.
					if (asRootModule) {
						AppModuleStartBaseActivity.startAsRootModule(fromActivity, appModuleStartActivityClass, appCode, appModuleId, null);
					}
					else {
						AppModuleStartBaseActivity.start(fromActivity, appModuleStartActivityClass, appCode, appModuleId, null);
					}
				}
			}
		}
		catch (Throwable e) {
			Log.e("AdianteApps", "Could NOT launch module [appCode: " + appCode + "; appModuleId: " + appModuleId + "]", e);
			// The original error is kept as the cause, so callers see one checked type while the
			// log above keeps the details.
			throw new ActivityLauncherHelperException(e);
		}
	}

	/**
	 * Checked wrapper, so callers of launchModule must handle a failed module start explicitly.
	 */
	public static class ActivityLauncherHelperException extends Exception {
		private static final long serialVersionUID = -3027524979756884077L;

		public ActivityLauncherHelperException() {
			super();
		}

		public ActivityLauncherHelperException(Throwable e) {
			super(e);
		}
	}

}
