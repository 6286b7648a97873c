package com.taldetor.android.api.model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.taldetor.android.L;
import com.taldetor.android.api.TaldetorListener;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The platform: the app, its user and player, the config that the platform server gives for the
 * app, and the catalog of other applications.
 */
public class Taldetor {

	/** The system property that points the app at another platform server. */
	public static final String SERVER_PROPERTY = "taldetor.server";

	private static Taldetor instance = new Taldetor();

	private final List<TaldetorListener> listeners = new ArrayList<TaldetorListener>();
	private Application app;
	private User user;
	private Player player;
	private ApplicationCatalog appCatalog;
	private JSONObject appConfigJson;
	private int installedVersionCode;

	public static Taldetor getInstance() {
		return instance;
	}

	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY, "http://service.example");
	}

	/**
	 * Starts the platform anew for the app; with loadConfig it asks the server for the app's
	 * config, and the listeners and the observer hear the answer on the main thread.
	 */
	public static void init(Activity activity, String appShortName, String appType, User user, Player player,
			final RequestObserver observer, boolean loadConfig) throws InstantiationException {
		final Taldetor taldetor = new Taldetor();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		try {
			taldetor.installedVersionCode = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new InstantiationException("package not found: " + activity.getPackageName());
		}
		taldetor.app = new Application(appShortName, appType, appShortName, activity.getPackageName());
		taldetor.user = user;
		taldetor.player = player;
		instance = taldetor;
		if (!loadConfig) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app", appShortName);
		params.put("type", appType);
		params.put("version", String.valueOf(taldetor.installedVersionCode));
		NetUtils.postToJsonAsyc(getServerUrl() + "/config", params, new RequestObserver() {
			public void onSuccess(final JSONObject response) {
				mainHandler.post(new Runnable() {
					public void run() {
						taldetor.appConfigJson = response;
						for (TaldetorListener listener : new ArrayList<TaldetorListener>(taldetor.listeners)) {
							listener.onChange();
						}
						observer.onSuccess(response);
					}
				});
			}

			public void onError(final JSONObject response, final Exception e) {
				mainHandler.post(new Runnable() {
					public void run() {
						observer.onError(response, e);
					}
				});
			}
		});
	}

	public void addListener(TaldetorListener listener) {
		listeners.add(listener);
	}

	public JSONObject getAppConfigJson() {
		return appConfigJson;
	}

	public boolean isUpdateAvailable() {
		return appConfigJson != null && appConfigJson.optInt("versionCode", 0) > installedVersionCode;
	}

	public Application getApp() {
		return app;
	}

	public User getUser() {
		return user;
	}

	public Player getPlayer() {
		return player;
	}

	public ApplicationCatalog getAppCatalog() {
		return appCatalog;
	}

	public void setAppCatalog(ApplicationCatalog appCatalog) {
		this.appCatalog = appCatalog;
	}

	/**
	 * Analytics is a service that is not rebuilt here: this stand-in only logs the page view.
	 */
	public static void trackPageView(String name) {
		L.d("trackPageView: ", name);
	}
}
