package com.dravodex.adianteapps.lib.core.helper;

import android.net.Uri;

import java.util.Locale;

public class ShareHelper {

   /**
    * Locale.US keeps the decimal separator a dot. The coordinate pair is then URL-encoded into the
    * q parameter.
    */
   public static String buildGoogleMapsLink(String description, double latitude, double longitude) {

      // Properly formatting Double into String for LocaleUS (e.g. 3.1415 => 3.1415, 3,1415 => 3.1415)
      String coordinates = String.format(Locale.US, "%f,%f", latitude, longitude);

      // Build the google-maps url for the place
      String result = String.format("https://maps.google.com?q=%s", Uri.encode(coordinates));

      return result;
   }
}
