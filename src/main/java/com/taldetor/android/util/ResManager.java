package com.taldetor.android.util;

import android.content.Context;

/**
 * Looks resource ids up by name in the app's package.
 */
public class ResManager {

	public static int getResId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResStringId(Context context, String name) {
		return getResId(context, "string", name);
	}
}
