/*
 * Keeps the sound setting in static fields backed by one private preferences file: loadPreferences
 * fills soundOn and sets isLoaded, and storePreferences writes soundOn back.
 */
package com.taldetor.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences across launches.
 */
public class SinPreferenceManager {

	private static final String PREFERENCES = "sin_preferences";
	private static final String KEY_SOUND_ON = "soundOn";

	public static boolean isLoaded = false;
	public static boolean soundOn = true;

	public static void loadPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// With no stored value, sound stays on.
		soundOn = preferences.getBoolean(KEY_SOUND_ON, true);
		isLoaded = true;
	}

	public static void storePreferences(Context context) {
		// commit writes before it returns, so the value is saved when this call ends.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_SOUND_ON, soundOn).commit();
	}
}
