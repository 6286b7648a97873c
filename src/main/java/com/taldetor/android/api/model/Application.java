/*
 * Holds one platform application as four immutable strings, built either directly or from a
 * catalog JSON entry through fromJson.
 */
package com.taldetor.android.api.model;

import org.json.JSONObject;

/**
 * An application of the platform: its UID (short name), type, name and package.
 */
public class Application {

	private final String appUID;
	private final String type;
	private final String name;
	private final String packageName;

	public Application(String appUID, String type, String name, String packageName) {
		this.appUID = appUID;
		this.type = type;
		this.name = name;
		this.packageName = packageName;
	}

	/**
	 * The JSON key "package" fills packageName, and optString gives "" for a missing key, so an
	 * entry without "package" yields an empty package name.
	 */
	static Application fromJson(JSONObject json) {
		return new Application(json.optString("appUID"), json.optString("type"),
				json.optString("name"), json.optString("package"));
	}

	public String getAppUID() {
		return appUID;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}
}
