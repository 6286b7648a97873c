/*
 * Static helpers for the app's screens: media paths, install checks, vibration, toasts, sharing
 * and wallpaper, plus a promo-click report sent through NetUtils to the platform server.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Toast;

import com.taldetor.android.R;
import com.taldetor.android.api.model.Taldetor;

import java.io.IOException;
import java.util.HashMap;

public class Utils {

	public static String getRealPathFromURI(Uri uri, Context context) {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// With no cursor the URI's own path is returned, and a cursor with no row gives null.
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only the lookup's success matters: a missing package throws NameNotFoundException,
			// which maps to false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// A 30 ms pulse, skipped when the device gives no vibrator service.
			vibrator.vibrate(30);
		}
	}

	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports a promo click to the platform server, off the UI thread.
	 */
	public static void sendRemoteMessageAsync(Context context, String message) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app", context.getString(R.string.app_name_short));
		params.put("type", context.getString(R.string.app_type));
		params.put("message", message);
		// With a null observer the outcome is only logged by NetUtils, and the app name and type
		// come from the app's own string resources.
		NetUtils.postToJsonAsyc(Taldetor.getServerUrl() + "/message", params, null);
	}

	/**
	 * Offers the image, and the e-mail addresses when given, through the system's send chooser.
	 */
	public static void shareImage(final Activity activity, Uri uri, String type, String[] emails) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The MIME type is always image/png, and the type argument only serves as the chooser's
		// title.
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		if (emails != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
		}
		final Intent chooser = Intent.createChooser(intent, type);
		// Starting the chooser on the UI thread lets this method be called from a worker thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivity(chooser);
			}
		});
	}

	/**
	 * Sets the wallpaper; the bitmap is not kept, so the caller may recycle it.
	 */
	public static void setAsWallPaper(Context context, Bitmap bitmap) throws IOException {
		WallpaperManager.getInstance(context).setBitmap(bitmap);
	}
}
