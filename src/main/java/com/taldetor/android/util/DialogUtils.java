package com.taldetor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.R;

import java.util.Observer;

public class DialogUtils {

	/**
	 * The update message, whose Update button opens the market for marketQuery, then runs done.
	 */
	private static AlertDialog.Builder updateDialog(final Activity activity, String appName,
			final String marketQuery, String message, final Runnable done) {
		return new AlertDialog.Builder(activity)
				.setTitle(appName)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NetUtils.openUrl(activity, "market://search?q=" + marketQuery);
						done.run();
					}
				});
	}

	/**
	 * The update cannot be declined: the only button opens the market, then the observer is told.
	 */
	public static void showMustUpdateDialog(Activity activity, String appName, String appNameExtra,
			String appType, String marketQuery, String message, final Observer observer) {
		updateDialog(activity, appName, marketQuery, message, new Runnable() {
			public void run() {
				observer.update(null, null);
			}
		}).show();
	}

	/**
	 * Update opens the market, Later just closes; either way the flow continues.
	 */
	public static void showUpdateAvailableDialog(Activity activity, String appName, String appNameExtra,
			String appType, String marketQuery, String message, final FlowObserver flow) {
		final Runnable done = new Runnable() {
			public void run() {
				flow.onContinue(null);
			}
		};
		updateDialog(activity, appName, marketQuery, message, done)
				.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						done.run();
					}
				}).show();
	}
}
