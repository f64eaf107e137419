/*
 * Stores analytics account ids through the Configuration string settings, and sends screen views
 * and exception reports to the tracker for a given id. Each send is skipped when the id is null or
 * empty. Any failure, including a missing context, is logged rather than thrown, so analytics
 * never interrupts the caller.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

   public static void setDraftsGoogleAnalyticsAccountId(String googleAnalyticsAccountId) {
      // Stored under a different key from google_analytics_account_id, so the two ids are
      // independent.
      Configuration.setConfigurationString("drafts_google_analytics_account_id", googleAnalyticsAccountId);
   }

   public static String getDraftsGoogleAnalyticsAccountId() {
      // Returns null when no id has been set.
      return Configuration.getConfigurationString("drafts_google_analytics_account_id", null);
   }


   public static void setGoogleAnalyticsAccountId(String googleAnalyticsAccountId) {
      Configuration.setConfigurationString("google_analytics_account_id", googleAnalyticsAccountId);
   }

   public static String getGoogleAnalyticsAccountId() {
      return Configuration.getConfigurationString("google_analytics_account_id", null);
   }


   public static void trackPageView(String googleAnalyticsAccountId, String screenDescription) {
      if (!StringHelper.isNullOrEmpty(googleAnalyticsAccountId)) {
         try {
            Tracker tracker = Configuration.getGoogleAnalyticsTracker(googleAnalyticsAccountId);
            // The screen name is set on the shared tracker, so it also applies to later hits sent
            // through it.
            tracker.setScreenName(screenDescription);
            tracker.send(new HitBuilders.AppViewBuilder().build());
         } catch (Throwable e) {
            Log.e(Configuration.TAG, "Error sending analytics info", e);
         }
      }
	}

	public static void trackException(String googleAnalyticsAccountId, String comments, Throwable throwable, boolean fatal) {
      if (!StringHelper.isNullOrEmpty(googleAnalyticsAccountId)) {
         try {
            Tracker tracker = Configuration.getGoogleAnalyticsTracker(googleAnalyticsAccountId);

            tracker.send(new HitBuilders.ExceptionBuilder()
                  .setDescription(comments + new StandardExceptionParser(Configuration.getContext(), null).getDescription(Thread.currentThread().getName(), throwable))
                  .setFatal(fatal)
                  .build()
            );


         } catch (Throwable e) {
            Log.e(Configuration.TAG, "Error sending analytics info", e);
         }
      }
	}
}
