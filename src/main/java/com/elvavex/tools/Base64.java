/*
 * Decodes and encodes Base64 by passing straight to the platform codec; decoding uses the default
 * flags, and encoding gives one unbroken line.
 */
package com.elvavex.tools;

/**
 * Base64 for the icons of the HTML backups, handed on to the platform's android.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	/**
	 * One line with no breaks, as an ICON attribute needs.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
