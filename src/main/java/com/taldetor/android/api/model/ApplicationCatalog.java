/*
 * Parses the catalog JSON into a list of categories, each built by ApplicationSubCatalog, in the
 * order of the array.
 */
package com.taldetor.android.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog of other applications, by category: {"categories": [{"name", "apps": [...]}]}.
 */
public class ApplicationCatalog {

	private final List<ApplicationSubCatalog> appCategories = new ArrayList<ApplicationSubCatalog>();

	public ApplicationCatalog(JSONObject json) {
		// A missing or non-array "categories" leaves the list empty, as with the empty object
		// ApplicationController passes on failure.
		JSONArray categories = json.optJSONArray("categories");
		for (int i = 0; categories != null && i < categories.length(); i++) {
			appCategories.add(new ApplicationSubCatalog(categories.optJSONObject(i)));
		}
	}

	public List<ApplicationSubCatalog> getAppCategories() {
		return appCategories;
	}
}
