package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Taldetor;
import com.taldetor.android.util.NetUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ApplicationController {

	/**
	 * Fetches the catalog from the platform server; blocks, so call it off the UI thread. When
	 * the server cannot be reached the catalog is empty.
	 */
	public ApplicationCatalog getAppCatalog(String type, String appUid, long profileId, long userId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("app", appUid);
		params.put("profile", String.valueOf(profileId));
		params.put("user", String.valueOf(userId));
		try {
			return new ApplicationCatalog(NetUtils.postToJson(Taldetor.getServerUrl() + "/catalog", params));
		} catch (Exception e) {
			L.d("getAppCatalog() - failed: ", e);
			return new ApplicationCatalog(new JSONObject());
		}
	}
}
