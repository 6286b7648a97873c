/*
 * Stand-in for the Mobclix SDK's session calls (the ad service is not rebuilt here): they only log.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Mobclix {

	public static void onCreate(Activity activity) {
		Log.d("Mobclix", "onCreate " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity) {
		Log.d("Mobclix", "onStop " + activity.getClass().getSimpleName());
	}
}
