/*
 * Sends form-encoded POST requests whose answer must be a JSON object, either blocking or on a new
 * thread, and opens URLs as view intents.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taldetor.android.L;
import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class NetUtils {

	private static final String TAG = "NetUtils - ";
	/**
	 * Used for both connecting and reading, so each stage of a request can wait at most 15 seconds
	 * before an exception.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Posts the parameters as a form and reads the answer as a JSON object.
	 */
	public static JSONObject postToJson(String url, Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values are UTF-8 URL-encoded, so {"q": "a b"} sends q=a+b. A null value is
			// sent as the text "null", and the order of the pairs follows the map's iteration.
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// An HTTP error status makes this throw, so the caller gets an exception rather than
			// the error body.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			in.close();
			// A body that is not a JSON object also throws, and disconnect runs either way.
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Posts off the UI thread; the JSON answer goes to onSuccess, a failure to onError.
	 */
	public static void postToJsonAsyc(final String url, final Map<String, String> params, final RequestObserver observer) {
		// Each call starts its own thread, and the observer runs on that thread, not the UI
		// thread, so callers that touch views must post back, as Taldetor.init does.
		new Thread() {
			public void run() {
				JSONObject response;
				try {
					response = postToJson(url, params);
				} catch (Exception e) {
					L.d(TAG, "postToJsonAsyc() - failed: ", url, " ", e);
					// A null observer is allowed, as Utils.sendRemoteMessageAsync passes one, and
					// onError always gets a null response here.
					if (observer != null) {
						observer.onError(null, e);
					}
					return;
				}
				if (observer != null) {
					observer.onSuccess(response);
				}
			}
		}.start();
	}

	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
