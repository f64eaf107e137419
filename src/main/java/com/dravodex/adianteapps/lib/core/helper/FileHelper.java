/*
 * Reads a raw resource line by line and appends '\n' after each line, so the result ends with a
 * newline even when the file did not.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FileHelper {

	/**
	 * A raw resource as UTF-8 text, line breaks kept; "" when it cannot be read.
	 */
	public static String readRawTextFile(Context context, int resId) {
		// Text read before a failure is kept, so a partly read resource returns its first lines
		// rather than "".
		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (Throwable e) {
			Log.e("AdianteApps", "Could not read raw resource " + resId, e);
		} finally {
			if (reader != null) {
				try {
					// Close errors are ignored; the text is already in the builder.
					reader.close();
				} catch (Throwable e) { }
			}
		}
		return text.toString();
	}
}
