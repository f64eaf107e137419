package com.dravodex.adianteapps.lib.core.helper;

import java.security.MessageDigest;

public class MD5Helper {

	/**
	 * The 32 lower-case hex digits of the MD5 of the string's UTF-8 bytes.
	 */
	public static String md5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available on Android
			throw new RuntimeException(e);
		}
	}
}
