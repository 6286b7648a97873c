package com.taldetor.android;

import android.util.Log;

/**
 * Logging shorthand: the parts, of any type, are joined and logged under LOGTAG.
 */
public class L {

	public static final String LOGTAG = "taldetor";

	public static void d(Object... parts) {
		Log.d(LOGTAG, join(parts));
	}

	public static void i(Object... parts) {
		Log.i(LOGTAG, join(parts));
	}

	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
