/*
 * Parses one category entry: its name and, through Application.fromJson, each entry of its "apps"
 * array in order.
 */
package com.taldetor.android.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One category of the catalog, with its applications.
 */
public class ApplicationSubCatalog {

	private final String name;
	private final List<Application> applications = new ArrayList<Application>();

	ApplicationSubCatalog(JSONObject json) {
		// A missing name becomes "", and a missing "apps" array leaves the application list empty.
		name = json.optString("name");
		JSONArray apps = json.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			applications.add(Application.fromJson(apps.optJSONObject(i)));
		}
	}

	public String getName() {
		return name;
	}

	public List<Application> getApplications() {
		return applications;
	}
}
