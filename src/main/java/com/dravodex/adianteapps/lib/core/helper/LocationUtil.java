/*
 * Turns a distance into short display text, in metric or imperial units depending on the device
 * country from Configuration. Beyond a cutoff it shows the distance_far string resource instead.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.location.Location;

import com.dravodex.adianteapps.lib.R;

public class LocationUtil {

   public static String getReadableDistance(Location srcLocation, double dstLatitude, double dstLongitude) {
      // A null source location yields a dash.
      String readableDistance = "-";

      if (srcLocation != null) {
         Location location = new Location("");
         location.setLatitude(dstLatitude);
         location.setLongitude(dstLongitude);

         float distance = srcLocation.distanceTo(location);

         readableDistance = LocationUtil.getReadableDistance(distance);
      }

      return readableDistance;
   }


   public static String getReadableDistance(float distanceMeters) {
      String distance;
      if (!Configuration.countryUsesImperialSystem()) {
         if (distanceMeters < 1000) {
            // Whole metres, truncated: 850.7 gives 850m. From 1 to 100 km one decimal is shown in
            // the default locale, so 12345 m gives 12.3km.
            distance = Integer.toString((int) distanceMeters) + "m";
         } else if (distanceMeters < 100000) {
            distance = String.format("%.01f", distanceMeters / 1000f) + "km";
         } else if (distanceMeters < 1000000) {
            distance = Integer.toString((int) (distanceMeters / 1000)) + "km";
         } else {
            distance = Configuration.getString(R.string.distance_far);
         }
      } else {
         final float METERS_IN_MILE = 1609.344f;
         final float METERS_IN_FEET = 0.3048f;
         float distanceMiles = distanceMeters / METERS_IN_MILE;

         if (distanceMiles < 0.1f) {
            // Under 0.1 mi (about 161 m) the distance is shown in feet: 100 m / 0.3048 gives
            // 328ft.
            distance = Integer.toString((int) (distanceMeters / METERS_IN_FEET)) + "ft";
         } else if (distanceMiles < 100) {
            distance = String.format("%.01f", distanceMiles) + "mi";
         } else if (distanceMiles < 1000) {
            distance = Integer.toString((int) distanceMiles) + "mi";
         } else {
            distance = Configuration.getString(R.string.distance_far);
         }
      }
      return distance;
   }
}
