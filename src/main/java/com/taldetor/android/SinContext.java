package com.taldetor.android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The activity the library works for: its screen size, the ad keywords and its market query.
 */
public class SinContext {

	/** The other-apps page; the promo links add their query to it. */
	public static String appsUrl = "http://service.example/apps.php";

	private static SinContext instance = null;

	private Context context;
	private String keyWords = "games";

	/**
	 * Sets the context to the given one; null returns the one already set.
	 */
	public static SinContext getContext(Context context) {
		if (context != null) {
			if (instance == null) {
				instance = new SinContext();
			}
			instance.context = context;
		}
		return instance;
	}

	public static SinContext getContext() {
		return getContext(null);
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public String getMarketQuery() {
		return "pname:" + context.getPackageName();
	}

	/**
	 * Analytics is a service that is not rebuilt here: this stand-in only logs the event.
	 */
	public static void trackEvent(String category, String action, String label, int value) {
		L.d("trackEvent: ", category, "/", action, "/", label, "/", value);
	}
}
