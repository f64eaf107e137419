package com.dravodex.adianteapps.lib.core.helper;

import java.text.Normalizer;
import java.util.Locale;

public class StringHelper {

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Lower-case ASCII slug: accents are dropped and every other run of characters becomes a single
	 * "-", with none at the ends. For example, "Más Café, 2!" gives "mas-cafe-2".
	 */
	public static String slugify(String string) {
		String result = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		result = result.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
		return result.replaceAll("^-+|-+$", "");
	}
}
