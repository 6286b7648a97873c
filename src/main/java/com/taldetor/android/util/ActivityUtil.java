/*
 * Two static helpers that change an activity's window: one hides the status bar, one removes the
 * title bar.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings, called before super.onCreate.
 */
public class ActivityUtil {

	public static void noNotificationBar(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void noTitleBar(Activity activity) {
		// The platform only accepts a window feature request made before content is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
