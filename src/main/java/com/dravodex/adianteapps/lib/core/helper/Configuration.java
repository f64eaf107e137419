/*
 * Holds process-wide app configuration behind static methods. A single private instance carries
 * the Android Context and a per-id cache of analytics trackers, while all other state lives in
 * static fields. setContext must run before any method that reaches getInstance, which throws
 * otherwise. Persisted values (device id, client type, app code, stored app id, free-form strings)
 * are committed synchronously to one private SharedPreferences file and cached in static fields
 * once found. The remaining methods resolve resources by name, classify screen density and convert
 * between dip and pixels.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class Configuration {
	/**
	 * Created eagerly, but its context stays null until setContext, and getInstance rejects it
	 * until then.
	 */
	private static Configuration _instance = new Configuration();
	/**
	 * Cached density bucket. 0 means not yet computed by getScreenDpi, and the value is never
	 * reset afterwards.
	 */
	private static int screenDpi = 0;
   /**
    * If either screen side in pixels reaches this value, isDensityHigh is true whatever the dpi
    * bucket.
    */
   private static final int HDPI_PIXEL_SIZE_THRESHOLD = 600;

	private Context context = null;
   /**
    * Holds one tracker per tracking id, filled lazily by getGoogleAnalyticsTracker so repeated
    * requests reuse the same object.
    */
   private HashMap<String, Tracker> _trackers = new HashMap<String, Tracker>();

   private static String _deviceId = null;

   /**
    * Stays null while nothing has been set or loaded, so the is* checks below are all false in
    * that state.
    */
   private static String _clientType = null;
   /**
    * Name of the private preferences file that holds every value this class persists.
    */
   private static final String PREFERENCES_NAME     = "AdianteAppsGlobalPreferences";
   public static final String  CLIENT_TYPE_ADIANTE_DRAFTS = "ADIANTE_DRAFTS";
   public static final String  CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM = "ADIANTE_DRAFTS_PREMIUM";
   public static final String  CLIENT_TYPE_STANDALONE     = "STANDALONE";

   public static final String  TAG = "AdianteApps";

   /**
    * 0 means unset, matching getStandaloneAppCode, which treats a stored 0 as missing.
    */
   private static int _standaloneAppCode = 0;

   private static String _facebookAppId = null;


   // Simple in memory cache for configuration values
   private static HashMap<String, String> configurationCache = new HashMap<String, String>();


	private Configuration() {

	}

   /**
    * Fails fast with a RuntimeException when setContext has supplied no context, rather than
    * letting a later call hit a null context.
    */
   private static Configuration getInstance() {
		if (Configuration._instance.context == null) {
         Log.e(TAG, "Configuration._instance.context is null");
			throw new RuntimeException("It is required to call setContext prior to retrieving config items");
		}

		return Configuration._instance;
	}

	/**
	 * Must be called before any context-dependent method; all later calls use this context for
	 * resources, preferences and system services.
	 */
	public static void setContext(Context context) {
		Configuration._instance.context = context;
	}

   public static Context getContext() {
      return Configuration.getInstance().context;
   }

   public static String getString(int id) {
      return Configuration.getInstance().context.getString(id);
   }

	/**
	 * Retrieve a string stored on the ANDROID application by its name.
	 */
	public static String getString(String name) {
      String result = "";

		try {
			// For an unknown name getIdentifier returns 0, and getString(0) then throws; the catch
			// turns that into the empty-string result.
			int id = Configuration.getInstance().context.getResources().getIdentifier(name, "string", getInstance().context.getPackageName());
			result = getString(id);
		} catch (Throwable e) {
			Log.e(TAG, "Could not find string resource with name " + name, e);
		}

		return result;
	}




	public static Drawable getDrawable(int id) {
		return Configuration.getInstance().context.getResources().getDrawable(id);
	}


	/**
	 * Retrieve a drawable stored on the ANDROID application by its name.
	 */
	public static Drawable getDrawable(String name) {
      // An empty ColorDrawable is returned instead of null when the lookup fails.
      Drawable result = new ColorDrawable();

		try {
			// Works like getString(String): an unknown name gives id 0, the resource call throws,
			// and the fallback drawable is kept.
			int id = Configuration.getInstance().context.getResources().getIdentifier(name, "drawable", getInstance().context.getPackageName());
			result = getDrawable(id);
		} catch (Throwable e) {
			Log.e(TAG, "Could not find drawable resource with name " + name, e);
		}

		return result;
	}


   @SuppressWarnings({"deprecation"})
   public static int getScreenDpi() {
		// Computed once and cached, so later density changes are not picked up.
		if (screenDpi == 0) {
			int dpi = getInstance().context.getResources().getDisplayMetrics().densityDpi;
			// Raw dpi is put into three buckets: at most 120 is low, at most 160 is medium, and
			// anything above, such as 320 or 480, is stored as DENSITY_HIGH.
			if (dpi <= DisplayMetrics.DENSITY_LOW) {
				Configuration.screenDpi = DisplayMetrics.DENSITY_LOW;
			} else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
				Configuration.screenDpi = DisplayMetrics.DENSITY_MEDIUM;
			} else {
				Configuration.screenDpi = DisplayMetrics.DENSITY_HIGH;
			}
		}

		return Configuration.screenDpi;
   }


   @SuppressWarnings({"deprecation"})
   public static void getDisplaySize(Point point) {
      // A null point is ignored and nothing is measured.
      if (point != null) {
         // Before API 13, Display has no getSize, so width and height are read separately.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            point.x = Configuration.getDisplay().getWidth();
            point.y = Configuration.getDisplay().getHeight();
         } else {
            Configuration.getDisplay().getSize(point);
         }
      }

   }

   /**
    * Example: 1080x1920 px at 480 dpi gives 360x640 dip.
    */
   public static PointF getDisplaySizeDip() {
      Point point = new Point();
      Configuration.getDisplaySize(point);

      PointF pointDip = new PointF();
      pointDip.x = Configuration.fromPixelsToDip(point.x);
      pointDip.y = Configuration.fromPixelsToDip(point.y);

      return pointDip;
   }


	public static boolean isDensityLow() {
      Point point = new Point();
      getDisplaySize(point);
		// Low only when both sides are under 600 px and the bucket is low.
		return point.x < Configuration.HDPI_PIXEL_SIZE_THRESHOLD && point.y < Configuration.HDPI_PIXEL_SIZE_THRESHOLD && Configuration.getScreenDpi() == DisplayMetrics.DENSITY_LOW;
	}

	public static boolean isDensityMedium() {
      Point point = new Point();
      getDisplaySize(point);
      return point.x < Configuration.HDPI_PIXEL_SIZE_THRESHOLD && point.y < Configuration.HDPI_PIXEL_SIZE_THRESHOLD && Configuration.getScreenDpi() == DisplayMetrics.DENSITY_MEDIUM;
	}

	public static boolean isDensityHigh() {
      Point point = new Point();
      getDisplaySize(point);
      // This is exactly the complement of low or medium. Either side at 600 px or more counts as
      // high even with a medium bucket, so 720x1280 at 160 dpi is high.
      return point.x >= Configuration.HDPI_PIXEL_SIZE_THRESHOLD || point.y >= Configuration.HDPI_PIXEL_SIZE_THRESHOLD || Configuration.getScreenDpi() == DisplayMetrics.DENSITY_HIGH;
	}

	public static String getScreenDensityString() {
		// Low and high are mutually exclusive, so at most one of them overrides the MDPI default.
		String info = "MDPI";
		if (Configuration.isDensityLow()) {
			info = "LDPI";
		} else if (isDensityHigh()) {
			info = "HDPI";
		}

		return info;
	}

	public static boolean isOrientationLandscape() {
		return getInstance().context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	public static Display getDisplay() {
		WindowManager wm = (WindowManager) getInstance().context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}


   /**
    * Convert Dip units to pixels
    *
    * @param dip An integer value
    * @return The corresponding pixels value
    */
   public static int fromDipToPixels(int dip) {
      // applyDimension multiplies by the display density and the cast truncates. At density 1.5,
      // 10 dip gives 15 px, and 3 dip gives 4 (4.5 truncated).
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getInstance().context.getResources().getDisplayMetrics());
   }

   /**
    * Convert pixels to Dip units
    *
    * @param pixels An integer value
    * @return The corresponding Dip units
    */
   public static float fromPixelsToDip(int pixels) {
      DisplayMetrics metrics = getInstance().context.getResources().getDisplayMetrics();
      // Divides by the scale densityDpi/160, so 480 px at 240 dpi gives 320 dp.
      float dp = pixels / (metrics.densityDpi / 160f);
      return dp;
   }


   public static LocationManager getLocationManager() {
      return (LocationManager) getInstance().context.getSystemService(Context.LOCATION_SERVICE);
   }
   /**
    * Retrieve the ID for this device. If not set before, it will be generated. Values are first searched on memory
    * and shared preferences.
    */
   public static String getDeviceId() {
      // On the first call the id is loaded from preferences, or a random UUID is generated and
      // stored, so the same id survives restarts.
      if (_deviceId == null) {
         SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
         String deviceId = prefs.getString("device_id", null);

         if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            // commit writes synchronously, so the id is on disk before it is cached.
            editor.commit();
         }

         _deviceId = deviceId;
      }

      return _deviceId;
   }

   /**
    * Set the client type for the application. The client type SHOULD only be set using AdianteApps methods.
    * See CLIENT_TYPE_* family of definitions for details.
    */
   public static void setClientType(String clientType) {
      // Persists first and then updates the cache, so getClientType and the is* checks see the new
      // type at once.
      SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("client_type", clientType);
      editor.commit();

      _clientType = clientType;
   }

   public static String getClientType() {
      if (_clientType != null) {
         return _clientType;
      } else {
         SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
         String clientType = prefs.getString("client_type", null);

         if (clientType == null) {
            // With nothing stored, STANDALONE is returned but not cached. _clientType therefore
            // stays null, and isStandalone stays false until a type is set or loaded.
            return Configuration.CLIENT_TYPE_STANDALONE;
         } else {
            _clientType = clientType;
            return _clientType;
         }
      }
   }

   public static boolean isDrafts() {
      // Reads only the cached field, never preferences. getClientType or setClientType must run
      // first for a stored type to count.
      return Configuration.CLIENT_TYPE_ADIANTE_DRAFTS.equals(Configuration._clientType);
   }

   public static boolean isDraftsOrDraftsPremium() {
      return Configuration.CLIENT_TYPE_ADIANTE_DRAFTS.equals(Configuration._clientType) || Configuration.CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM.equals(Configuration._clientType);
   }

   public static boolean isStandalone() {
      return Configuration.CLIENT_TYPE_STANDALONE.equals(Configuration._clientType);
   }

   public static void setStandaloneAppCode(int standaloneAppCode) {
      SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("standalone_app_code", standaloneAppCode);
      editor.commit();

      Configuration._standaloneAppCode = standaloneAppCode;
   }

   public static int getStandaloneAppCode() {
      // 0 is the unset marker both in memory and in preferences.
      if (Configuration._standaloneAppCode != 0) {
         return Configuration._standaloneAppCode;
      } else {
         SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
         int standaloneAppCode = prefs.getInt("standalone_app_code", 0);

         if (standaloneAppCode == 0) {
            // A missing code falls back to 1 without caching, so preferences are read again on the
            // next call.
            return 1;
         } else {
            Configuration._standaloneAppCode = standaloneAppCode;
            return Configuration._standaloneAppCode;
         }
      }
   }

   public static void setFacebookAppId(String facebookAppId) {

      SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("facebook_app_id", facebookAppId);
      editor.commit();

      Configuration._facebookAppId = facebookAppId;
   }


   public static String getFacebookAppId() {
      if (Configuration._facebookAppId != null) {
         return Configuration._facebookAppId;
      } else {
         SharedPreferences prefs = getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
         String facebookAppId = prefs.getString("facebook_app_id", null);

         // A missing id is logged and a fixed placeholder string is returned, uncached.
         if (facebookAppId == null) {
            Log.e(TAG, "Facebook-id is MISSING: This should never happen!");
            return "YOUR_FACEBOOK_APP_ID";
         } else {
            Configuration._facebookAppId = facebookAppId;
            return Configuration._facebookAppId;
         }
      }
   }

   /**
    * Keys share the preferences file with device_id, client_type and the other stored values, so a
    * matching key overwrites them.
    */
   public static void setConfigurationString(String key, String value) {
      SharedPreferences prefs = Configuration.getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      editor.commit();

      // A null value is cached as null, which getConfigurationString treats as a miss before
      // falling back to preferences.
      Configuration.configurationCache.put(key, value);
   }

   public static String getConfigurationString(String key, String defaultValue) {
      String result = defaultValue;

      String cacheValue = Configuration.configurationCache.get(key);
      // Only non-null values are hits. Keys absent from preferences are never cached, so every
      // lookup for them reads preferences and returns defaultValue.
      if (cacheValue != null) {
         result = cacheValue;
      } else {
         SharedPreferences prefs = Configuration.getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
         String prefValue = prefs.getString(key, null);
         if (prefValue != null) {
            Configuration.configurationCache.put(key, prefValue);
            result = prefValue;
         }
      }

      return result;
   }


   public static String getLanguage() {
      // Falls back to en when the default locale has no language.
      String result = Locale.getDefault().getLanguage();
      if (result == null || "".equals(result.trim())) {
         result = "en";
      }
      return result;
	}

   public static String getClientPlatform() {
      return "ANDROID";
   }


   /**
    * Country information.
    */
	public static String getCountry() {
		String country = Locale.getDefault().getCountry();
		// A missing country falls back to ES. Other countries are uppercased so that the US
		// comparison below matches.
		if (StringHelper.isNullOrEmpty(country)) {
			country = "ES";
		} else {
			country = country.toUpperCase();
		}
		return country;
	}

	public static boolean countryUsesImperialSystem() {
		String country = getCountry();
		// Only US counts as imperial; every other country, including the ES fallback, is metric.
		return "US".equals(country);
	}


   /**
    * Retrieve a tracker for Google analytics for the requested id.
    */
   public static Tracker getGoogleAnalyticsTracker(String trackingId) {
      // Retrieve previously created tracker
      Tracker tracker = Configuration.getInstance()._trackers.get(trackingId);

		// A tracker is created on the first request for an id and reused from _trackers
		// afterwards.
		if (tracker == null) {
         // Create a new tracker
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(Configuration.getContext());
         tracker = analytics.newTracker(trackingId);
			Configuration.getInstance()._trackers.put(trackingId, tracker);
		}

		return tracker;
	}


   /**
    * Shared preferences for this application.
    *
    * SHOULD NOT be used unless an explicit need rises.
    */
   public static SharedPreferences getSharedPreferences() {
      return Configuration.getInstance().context.getSharedPreferences(Configuration.PREFERENCES_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Public data directory for the application.
    *
    * To be used when data should be accessible to all other applications. For private data, the method
    * <code>getFilesDir</code> should be used instead.
    *
    * The directory will be a folder with the application name on the external storage directory.
    *
    * @return The directory, or null if it could not be resolved
    */
   public static File getApplicationPublicDataDirectory() {
      File result;

      try {
         // Looks up the app_name string by name. If the resource is missing this throws, and the
         // method returns null.
         String appTitle = Configuration.getInstance().context.getResources().getText(Configuration.getInstance().context.getResources().getIdentifier("app_name", "string", Configuration.getInstance().context.getPackageName())).toString();

         // Hyphens in the slug become underscores to form the folder name.
         appTitle = StringHelper.slugify(appTitle).replace("-", "_");

         String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appTitle;


         result = new File(absolutePath);
         // The returned File does not depend on what mkdirs reports.
         result.mkdirs();
      } catch (Throwable e) {
         // Any Throwable in the block, not only a missing resource, yields null.
         result = null;
      }

      return result;
   }

}
