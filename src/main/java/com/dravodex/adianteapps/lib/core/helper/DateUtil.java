/*
 * Formats dates for display. stringRelative produces compact relative text such as 5min or +2d,
 * and the other helpers wrap standard date formats for the default locale. The Android date format
 * used for distant dates is created on first use from the Configuration context and kept in a
 * static field, so setContext must have run first.
 */
package com.dravodex.adianteapps.lib.core.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

   static DateFormat dateFormat;

   /**
    * Units are seconds, so HOUR is 3600 and DAY is 86400.
    */
   static final int SECOND = 1;
   static final int MINUTE = 60 * SECOND;
   static final int HOUR = 60 * MINUTE;
   static final int DAY = 24 * HOUR;


	public static String stringRelative(Date otherDate, Date referenceDate) {
      if (dateFormat == null) {
         dateFormat = android.text.format.DateFormat.getDateFormat(Configuration.getContext());
      }

      String relativeText = "";

      // If either date is null, the result is an empty string.
      if (otherDate != null && referenceDate != null) {
         boolean future = false;
         boolean relative = true;

         // Seconds difference
         long delta = (referenceDate.getTime() - otherDate.getTime()) / 1000;

         // We're in the future
         if (delta < 0) {
            // A reference earlier than otherDate means otherDate lies ahead. The sign is dropped
            // here and a + prefix is added at the end.
            future = true;
            delta *= -1;
         }

         // Seconds
         if (delta < 1 * MINUTE) {
            long seconds = delta;
            relativeText = seconds + "s";
         }
         // Minutes
         else if (delta < 2 * MINUTE) {
            relativeText = "1min";
         } else if (delta < 45 * MINUTE) {
            long minutes = delta / MINUTE;
            relativeText = minutes + "min";
         }
         // hour
         else if (delta < 90 * MINUTE) {
            relativeText = "1h";
         }
         // Hours
         else if (delta < 24 * HOUR) {
            // Integer division truncates. 100 min (6000 s) gives 6000/3600 = 1, so 1h, and 3 h 59
            // min shows 3h.
            long hours = delta / HOUR;
            relativeText = hours + "h";
         }
         // one day
         else if (delta < 48 * HOUR) {
            relativeText = "1d";
         }
         // Days
         else if (delta < 30 * DAY) {
            // Example: 80 hours is 288000 s, and 288000/86400 = 3, giving 3d.
            long days = delta / DAY;
            relativeText = days + "d";
         }
         // Full text date
         else {
            // From 30 days on, the absolute date is shown, and since it is not relative it never
            // gets the + prefix.
            relativeText = DateUtil.dateFormat.format(otherDate);
            relative = false;
         }

         if (relative && future) {
            relativeText = "+" + relativeText;
         }
      }

		return relativeText;
	}

	public static String stringRelativeToNow(Date otherDate) {
		return DateUtil.stringRelative(otherDate, new Date());
	}

   private static String _format(Date date, String format) {
      String result;
      // A new formatter is built on each call, using the default locale.
      SimpleDateFormat formatter = new SimpleDateFormat(format);
      result = formatter.format(date);
      return result;
   }

   public static String dayOfMonth(Date date) {
      return DateUtil._format(date, "d");
   }

   public static String threeLetterMonth(Date date) {
      return DateUtil._format(date, "MMM");
   }

   public static String time(Date date) {
      return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
   }

   public static String fullDateTime(Date date) {
      return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
   }

   public static String fullDateWithDayOfWeek(Date date) {
      return DateFormat.getDateInstance(DateFormat.FULL).format(date);
   }

   public static int yearInt(Date date) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      int year = calendar.get(Calendar.YEAR);
      return year;
   }

}
